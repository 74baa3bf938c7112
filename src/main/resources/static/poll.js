/* Polls the Swivel server every 2 s for the state of the one-touch session until the deadline,
 * then hands done() the outcome: accepted, cancelled (declined), error or timeout. */
function poll(pinsafeURL, sessionId, deadline, done) {
	if (Date.now() > deadline) {
		done('timeout');
		return;
	}
	fetch(pinsafeURL + '/OneTouchStatus?sessionid=' + encodeURIComponent(sessionId))
		.then(function (response) { return response.text(); })
		.then(function (state) {
			if (state === 'PENDING') {
				setTimeout(poll, 2000, pinsafeURL, sessionId, deadline, done);
			} else {
				done({ACCEPTED: 'accepted', DECLINED: 'cancelled'}[state] || 'error');
			}
		}, function () { done('error'); });
}
