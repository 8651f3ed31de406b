<?xml version="1.0"?>
<!-- Test transform: wraps the element in <xfrm>, naming the operation's payload handler parameter. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="lorvemex.messageService.PayloadHandlerProcessId"/>
    <xsl:template match="/">
        <xfrm by="{$lorvemex.messageService.PayloadHandlerProcessId}"><xsl:copy-of select="*"/></xfrm>
    </xsl:template>
</xsl:stylesheet>
