// Plain web client: a bridge to the native side (nativeRpcService), the kamobil.* event hooks it
// calls, and a form to run any action by name. Everything below #controls is the map's area.
(function () {
  var logEl = document.getElementById('log');
  function log(text) {
    logEl.textContent += text + '\n';
    logEl.scrollTop = logEl.scrollHeight;
  }
  function show(value) {
    return value === undefined ? 'undefined' : JSON.stringify(value);
  }

  // Bridge. exec(reqId, method, argsJson) starts a call; the native side answers by evaluating
  // nativeRpcClient.onRpcResponse(reqId, error, result) once, with error a string or null and
  // result an already parsed value (object, array, string, number) or null.
  var nextReqId = 1;
  var pending = {};
  function call(method, args, done) {
    var reqId = nextReqId++;
    pending[reqId] = done || function () {};
    log('-> #' + reqId + ' ' + method + ' ' + JSON.stringify(args || []));
    if (!window.nativeRpcService) {
      delete pending[reqId];
      log('<- #' + reqId + ' error: nativeRpcService is missing');
      return;
    }
    window.nativeRpcService.exec(reqId, method, JSON.stringify(args || []));
  }
  window.nativeRpcClient = {
    onRpcResponse: function (reqId, error, result) {
      var done = pending[reqId];
      delete pending[reqId];
      log('<- #' + reqId + (error != null ? ' error: ' + error : ' ' + show(result)));
      if (done) done(error, result);
    }
  };

  // Events from the native side. kamobil.bbox is assigned, not called, so it gets a setter.
  var bbox = null;
  window.kamobil = {
    call: call,
    get bbox() { return bbox; },
    set bbox(value) { bbox = value; log('kamobil.bbox = ' + show(value)); }
  };
  ['onBackPressed', 'onKeyboardHeightChanged', 'onMarkerTap', 'setBundlesLoading',
   'onVectormapLoaderStateChange', 'onLocationChanged', 'onMapCenterChanged'].forEach(function (name) {
    kamobil[name] = function () {
      log('kamobil.' + name + '(' + Array.prototype.map.call(arguments, show).join(', ') + ')');
    };
  });

  // The map area is the page below the controls, in CSS px (dp), as whole numbers.
  function reportBounds() {
    var top = Math.ceil(document.getElementById('controls').getBoundingClientRect().bottom);
    var width = Math.floor(window.innerWidth);
    var height = Math.max(0, Math.floor(window.innerHeight) - top);
    call('updateBounds', [{left: 0, top: top, width: width, height: height}]);
  }
  window.addEventListener('resize', function () { reportBounds(); });

  // Running an action by hand.
  document.getElementById('send').addEventListener('click', function () {
    var action = document.getElementById('action').value.trim();
    var args;
    try {
      args = JSON.parse(document.getElementById('args').value || '[]');
      if (!Array.isArray(args)) throw new Error('arguments must be a JSON array');
    } catch (e) {
      log('bad arguments: ' + e.message);
      return;
    }
    if (action) call(action, args);
  });

  log('page ' + location.search);
  // Both are UI actions, which the native side runs in the order they were sent.
  reportBounds();
  call('onClientReady', []);
})();
