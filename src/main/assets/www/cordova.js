// Minimal cordova.exec for the pages: calls the native bridge "_cordovaNative" and takes its answers
// (cordova.callbackFromNative).
var cordova = {
	callbackId: 0,
	callbacks: {},
	exec: function (success, fail, service, action, args) {
		var id = service + cordova.callbackId++;
		cordova.callbacks[id] = { success: success, fail: fail };
		_cordovaNative.exec(service, action, id, JSON.stringify(args || []));
	},
	callbackFromNative: function (id, ok, status, args, keepCallback) {
		var cb = cordova.callbacks[id];
		if (!cb) return;
		var f = ok ? cb.success : cb.fail;
		if (f && status !== 0) f.apply(null, args);
		if (!keepCallback) delete cordova.callbacks[id];
	}
};
