<?xml version="1.0"?>
<!-- Report template: the source node's pages into the intermediate document. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <document>
      <xsl:for-each select="//page">
        <page><xsl:value-of select="."/></page>
      </xsl:for-each>
    </document>
  </xsl:template>
</xsl:stylesheet>
