/* Test script for DataBridgesTest: each screen id runs one data job through the bridges. */

/* Waits for the clock to move on, so that documents saved one after the other differ in time. */
function tick() {
  var t = Date.now();
  while (Date.now() <= t) {}
}

var JOBS = {
  STORE: function (done) {
    var out = {};
    DATABASE.ADD_DOC("a", "song", {n: 1}, function () {
      DATABASE.DOCS_BY_ID("a", function (a) {
        out.created = a[0];
        tick();
        DATABASE.ADD_DOCS([{docId: "b", type: "song", data: {n: 2}}, {docId: "c", type: "album", data: {n: 3}}], function () {
          DATABASE.DOCS_BY_TYPE("song", function (songs) {
            out.songs = songs;
            tick();
            DATABASE.UPDATE_DOC("a", {n: 9}, function () {
              DATABASE.DOCS_BY_ID("a", function (a) {
                out.updated = a[0];
                DATABASE.DELETE_DOC("b", function (r) {
                  out.deleted = r;
                  tick();
                  DATABASE.ADD_DOC("c", "song", {n: 4}, function () {
                    DATABASE.DOCS_BY_TYPE("song", function (songs) {
                      out.after = songs;
                      DATABASE.DOCS_BY_TYPE("album", function (albums) {
                        out.albums = albums;
                        done(out);
                      });
                    });
                  });
                });
              });
            });
          });
        });
      });
    });
  },
  PER_DB: function (done) {
    var out = {};
    DATABASE2.ADD_DOC("one", "x", "song", {n: 1}, function () {
      DATABASE2.ADD_DOCS("two", [{docId: "x", type: "song", data: {n: 2}}], function () {
        DATABASE2.UPDATE_DOC("one", "x", {n: 5}, function () {
          DATABASE2.DOCS_BY_TYPE("one", "song", function (one) {
            out.one = one;
            DATABASE2.DOCS_BY_ID("two", "x", function (two) {
              out.two = two;
              DATABASE2.DELETE_DOC("two", "x", function () {
                DATABASE2.DOCS_BY_ID("two", "x", function (gone) {
                  out.gone = gone;
                  DATABASE2.GET_ALL_DB_NAMES(function (names) {
                    out.names = names;
                    done(out);
                  });
                });
              });
            });
          });
        });
      });
    });
  },
  OLD: function () {
    return {data: OLDDATA.DATA(), data2: OLDDATA.DATA2(), text: OLDDATA.DATA2STRING()};
  },
  /* Each mistake's callback arguments, in order; "bridge" where the receiver is the bridge. */
  MISTAKES: function (done) {
    var out = [];
    var steps = [
      function (next) { DATABASE.ADD_DOC(null, "t", {n: 1}, next); },
      function (next) { DATABASE.ADD_DOC("d", null, {n: 1}, next); },
      function (next) { DATABASE.ADD_DOC("d", "t", "not json", next); },
      function (next) { DATABASE.DOCS_BY_TYPE(null, next); },
      function (next) { DATABASE.UPDATE_DOC("nope", {n: 1}, next); },
      function (next) { DATABASE.DELETE_DOC("nope", next); },
      function (next) { DATABASE.DOCS_BY_ID("nope", next); },
      function (next) { DATABASE2.ADD_DOC("one", "d", null, {n: 1}, next); },
      function (next) { DATABASE2.UPDATE_DOC("one", "nope", "{", next); },
      function (next) { DATABASE2.DELETE_DOC("one", null, next); },
      function (next) { DATABASE.ADD_DOCS([{docId: "m", type: "t"}, {docId: "k", type: "t", data: {n: 1}}], next); },
      function (next) { DATABASE2.ADD_DOCS("one", [{docId: "m", type: "t", data: 5}], next); },
      function (next) { DATABASE.UPDATE_DOC(null, {n: 1}, next); },
      function (next) { DATABASE2.UPDATE_DOC("one", null, {n: 1}, next); }
    ];
    function run(i) {
      if (i === steps.length) {
        done({out: out});
        return;
      }
      steps[i](function (result) {
        out.push({bridge: this === DATABASE || this === DATABASE2, result: result === undefined ? "undefined" : result});
        run(i + 1);
      });
    }
    run(0);
  }
};

function SCREEN(args, done) {
  return JOBS[args.screenId](done);
}
