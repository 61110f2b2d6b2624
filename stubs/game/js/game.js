// Stand-in game code: asks the app for its version over the Egret external interface.
egret.ExternalInterface.call("reqAppVersion", "");
