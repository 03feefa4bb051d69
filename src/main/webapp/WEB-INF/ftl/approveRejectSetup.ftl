<#-- The approve/reject settings of a flow step (ApproveRejectSetupWizard GET docuri=true): model-map
     message (where the task is saved to), at (the step's type), app, flow, activity, userDoc. -->
<!DOCTYPE html>
<html lang="en">
<head><meta charset="utf-8"><title>Approve and reject</title></head>
<body>
<h1>Approve and reject</h1>
<#if message??><p>${message?html}</p></#if>
<table>
<tr><th>Step</th><td>${((at.name)!"")?html}</td></tr>
<tr><th>Quick approval</th><td>${(at.quickViewEnabled?string("on", "off"))!"off"}</td></tr>
<tr><th>Summary</th><td>${((at.quickViewSummary)!"")?html}</td></tr>
<tr><th>Rejectable</th><td>${(at.rejectable?string("yes", "no"))!"no"}</td></tr>
<tr><th>Reject button</th><td>${((at.rejectButtonLabel)!"")?html}</td></tr>
<tr><th>Reject email subject</th><td>${((at.rejectEmailSubject)!"")?html}</td></tr>
<tr><th>Reject email message</th><td>${((at.rejectEmailMessage)!"")?html}</td></tr>
</table>
<p><a href="approvereject">Change</a></p>
</body>
</html>
