<?xml version="1.0" encoding="UTF-8"?>
<!--
  Upload or delete a user's signature image (UploadSignatureResource GET edit=true,
  /tn/{t}/subject/{s}/uploadsignature; tenant admins). Posts multipart to
  uploadsignature?edit=true: signature-file (an image), signature-delete (present when checked)
  and action "Upload/Delete" (any other action leaves the signature as it is). The resource goes
  on to the user list with a message.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:import href="../../core/page.xsl"/>

  <xsl:param name="subject.id" select="''"/>

  <xsl:template name="page-title">Signature</xsl:template>

  <xsl:template name="page-content">
    <p>User: <b><xsl:value-of select="$subject.id"/></b></p>
    <p><img src="signature" alt="No signature" style="max-width:100%"/></p>
    <form method="post" action="uploadsignature?edit=true" enctype="multipart/form-data">
      <label for="signature-file">Signature image</label>
      <input type="file" id="signature-file" name="signature-file" accept="image/*"/>
      <label>
        <input type="checkbox" name="signature-delete" value="true"/>
        <xsl:text> Delete the signature</xsl:text>
      </label>
      <p class="buttons">
        <button type="submit" name="action" value="Upload/Delete">Save</button>
        <xsl:text> </xsl:text>
        <button type="submit" name="action" value="Cancel">Cancel</button>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
