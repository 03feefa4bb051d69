/*
 * Framework functions available to every rule (loaded into the shared scope by RuleExecutor).
 * Control values reach rules as strings; these helpers convert them.
 */
function makeString(v) {
    return (v === null || v === undefined) ? "" : String(v);
}

function makeBoolean(v) {
    if (v === null || v === undefined) {
        return false;
    }
    if (typeof v === "boolean") {
        return v;
    }
    return String(v).toLowerCase() === "true";
}

function isInt(v) {
    return /^\s*[-+]?\d+\s*$/.test(makeString(v));
}

function makeInt(v) {
    var n = parseInt(makeString(v), 10);
    return isNaN(n) ? 0 : n;
}

var DateUtil = {
    /** today as yyyy-mm-dd (the value format of date controls) */
    today: function () {
        return DateUtil.format(new Date());
    },
    format: function (d) {
        function pad(n) { return n < 10 ? "0" + n : "" + n; }
        return d.getFullYear() + "-" + pad(d.getMonth() + 1) + "-" + pad(d.getDate());
    },
    /** a yyyy-mm-dd value as a Date, null when it is not one */
    parse: function (s) {
        var m = /^(\d{4})-(\d{2})-(\d{2})/.exec(makeString(s));
        return m ? new Date(+m[1], +m[2] - 1, +m[3]) : null;
    },
    /** whole days from the first date to the second (yyyy-mm-dd values) */
    daysBetween: function (a, b) {
        var d1 = DateUtil.parse(a), d2 = DateUtil.parse(b);
        if (d1 === null || d2 === null) {
            return null;
        }
        return Math.round((d2.getTime() - d1.getTime()) / 86400000);
    }
};
