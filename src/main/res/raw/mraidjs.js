// MRAID bridge for MraidView: the Java side keeps this state current through the mraid._set*,
// _addFeature/_removeFeature and _fireEvent calls it injects; what the creative asks for reaches
// the Java side as mraid://<command>?<name>=<value>&... navigations, sent one at a time.
(function () {
	var mraid = window.mraid = {};
	var state = "loading";
	var placementType = "inline";
	var viewable = false;
	var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
	var orientationProperties = { allowOrientationChange: true, forceOrientation: "none" };
	var resizeProperties = { width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: "top-right", allowOffscreen: true };
	var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
	var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
	var maxSize = { width: 0, height: 0 };
	var screenSize = { width: 0, height: 0 };
	var features = {};
	var listeners = {};
	var queue = [];
	var sending = false;
	var debug = 0;

	function send() {
		if (queue.length === 0) {
			sending = false;
			return;
		}
		sending = true;
		window.location.href = queue.shift();
		setTimeout(send, 0);
	}

	mraid._call = function (command, args) {
		var query = [];
		for (var name in args) {
			if (args.hasOwnProperty(name) && args[name] !== undefined && args[name] !== null) {
				query.push(encodeURIComponent(name) + "=" + encodeURIComponent(String(args[name])));
			}
		}
		queue.push("mraid://" + command + (query.length > 0 ? "?" + query.join("&") : ""));
		if (!sending) {
			send();
		}
	};

	mraid._fireEvent = function (event) {
		var args = Array.prototype.slice.call(arguments, 1);
		var list = (listeners[event] || []).slice();
		for (var i = 0; i < list.length; i++) {
			try {
				list[i].apply(window, args);
			} catch (e) {
				mraid.elog("listener for " + event + " failed: " + e.message);
			}
		}
	};

	mraid._setDebug = function (value) { debug = value; };
	mraid._setState = function (value) { state = value; };
	mraid._setPlacementType = function (value) { placementType = value; };
	mraid._setIsViewable = function (value) { viewable = value; };
	mraid._setExpandSize = function (width, height) { expandProperties.width = width; expandProperties.height = height; };
	mraid._setExpandPropertyUseCustomClose = function (value) { expandProperties.useCustomClose = value; };
	mraid._setOrientationPropertyAllowOrientationChange = function (value) { orientationProperties.allowOrientationChange = value; };
	mraid._setOrientationPropertyForceOrientation = function (value) { orientationProperties.forceOrientation = value; };
	mraid._setResizePosition = function (x, y, width, height) {
		resizeProperties.offsetX = x; resizeProperties.offsetY = y; resizeProperties.width = width; resizeProperties.height = height;
	};
	mraid._setResizePropertyCustomClosePosition = function (value) { resizeProperties.customClosePosition = value; };
	mraid._setResizePropertyAllowOffscreen = function (value) { resizeProperties.allowOffscreen = value; };
	mraid._setCurrentPosition = function (x, y, width, height) { currentPosition = { x: x, y: y, width: width, height: height }; };
	mraid._setDefaultPosition = function (x, y, width, height) { defaultPosition = { x: x, y: y, width: width, height: height }; };
	mraid._setMaxSize = function (width, height) { maxSize = { width: width, height: height }; };
	mraid._setScreenSize = function (width, height) { screenSize = { width: width, height: height }; };
	mraid._addFeature = function (feature) { features[feature] = true; };
	mraid._removeFeature = function (feature) { delete features[feature]; };

	function copy(object) {
		var result = {};
		for (var name in object) {
			if (object.hasOwnProperty(name)) {
				result[name] = object[name];
			}
		}
		return result;
	}

	mraid.getVersion = function () { return "2.0"; };
	mraid.getState = function () { return state; };
	mraid.getPlacementType = function () { return placementType; };
	mraid.isViewable = function () { return viewable; };
	mraid.supports = function (feature) { return features[feature] === true; };
	mraid.getCurrentPosition = function () { return copy(currentPosition); };
	mraid.getDefaultPosition = function () { return copy(defaultPosition); };
	mraid.getMaxSize = function () { return copy(maxSize); };
	mraid.getScreenSize = function () { return copy(screenSize); };
	mraid.getExpandProperties = function () { return copy(expandProperties); };
	mraid.getOrientationProperties = function () { return copy(orientationProperties); };
	mraid.getResizeProperties = function () { return copy(resizeProperties); };

	mraid.addEventListener = function (event, listener) {
		(listeners[event] = listeners[event] || []).push(listener);
	};
	mraid.removeEventListener = function (event, listener) {
		var list = listeners[event] || [];
		for (var i = list.length - 1; i >= 0; i--) {
			if (listener === undefined || list[i] === listener) {
				list.splice(i, 1);
			}
		}
	};

	mraid.setExpandProperties = function (properties) {
		mraid._call("expandProperties", { width: properties.width, height: properties.height, useCustomClose: properties.useCustomClose });
	};
	mraid.useCustomClose = function (value) {
		mraid._call("expandProperties", { width: expandProperties.width, height: expandProperties.height, useCustomClose: value });
	};
	mraid.setOrientationProperties = function (properties) {
		mraid._call("orientationProperties", { allowOrientationChange: properties.allowOrientationChange, forceOrientation: properties.forceOrientation });
	};
	mraid.setResizeProperties = function (properties) {
		mraid._call("resizeProperties", {
			offsetX: properties.offsetX, offsetY: properties.offsetY, width: properties.width, height: properties.height,
			customClosePosition: properties.customClosePosition, allowOffscreen: properties.allowOffscreen
		});
	};

	mraid.open = function (url) { mraid._call("open", { url: url }); };
	mraid.expand = function (url) { mraid._call("expand", { url: url || "" }); };
	mraid.resize = function () { mraid._call("resize"); };
	mraid.close = function () { mraid._call("close"); };
	mraid.log = function (message) { mraid._call("log", { message: message }); };
	mraid.elog = function (message) { mraid._call("elog", { message: message }); };
})();
