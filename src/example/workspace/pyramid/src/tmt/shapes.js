tmt.Mixin.define("tmt.Named", {
	members : {
		/**
		 * @param {String} name
		 */
		rename : function(name) {
		}
	}
});

tmt.Class.define("tmt.Shape", {
	construct : function() {
	},

	statics : {
		/**
		 * @return {tmt.Shape}
		 */
		create : function() {
		},
		__count : 0
	},

	properties : {
		color : "String"
	},

	members : {
		/**
		 * @param {Number} factor
		 * @return {Number}
		 */
		area : function(factor) {
		},

		_draw : function(context, x, y) {
		}
	}
});

tmt.Class.define("tmt.Circle", {
	extend : tmt.Shape,
	mixins : [tmt.Named],

	/**
	 * @param {Number} radius
	 */
	construct : function(radius) {
	},

	properties : {
		_radius : { check : "Number" }
	},

	members : {
		area : function(factor) {
		}

	}
});
