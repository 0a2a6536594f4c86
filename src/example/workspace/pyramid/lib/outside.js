tmt.Class.define("tmt.Outside", {
	members : {
		run : function() {
		}
	}
});
