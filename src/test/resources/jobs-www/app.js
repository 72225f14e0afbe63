/* Test script for ScreenJobsTest: a screen of the cells the jobs use, and one id a job. */

/* VirtualView templates in VirtualView 1.4's binary format, base64; their sources:
   MEditView:     <1014 layoutWidth="match_parent" layoutHeight="wrap_content" bindId="${bindId}"
                        textHint="${hint}" actionChanged="${actionChanged}" actionOnEnter="${actionOnEnter}"/>
   GoogleAdRow:   <1016 layoutWidth="match_parent" layoutHeight="wrap_content" unitKey="${unitKey}" nativeType="${nativeType}"/>
   FacebookAdRow: <1017 layoutWidth="match_parent" layoutHeight="wrap_content" unitKey="${unitKey}"/>
   ImageRow:      <VHLayout layoutWidth="match_parent" layoutHeight="wrap_content">
                    <NImage layoutWidth="48" layoutHeight="48" src="${image}"/></VHLayout> */
var TEMPLATES = {
  MEditView: "QUxJVlYAAQAAAAEAAAAvAAAATAAAAHsAAACIAAABBwAAAAAAAAELAAAAAAABAAAAAAABAAlNRWRpdFZpZXcAOwAD9gJ3cKy8/////1zV8PH////+AAAABK02Eji8XGCOxCg5VEgvXF9+yjOeP2uBNgJHrSMrnThRAAABAAAACLxcYI4ACSR7YmluZElkfUgvXF8AByR7aGludH0/a4E2ABAke2FjdGlvbkNoYW5nZWR9K504UQAQJHthY3Rpb25PbkVudGVyfa02EjgABmJpbmRJZMQoOVQACHRleHRIaW50fsozngANYWN0aW9uQ2hhbmdlZAJHrSMADWFjdGlvbk9uRW50ZXIAAAAA",
  GoogleAdRow: "QUxJVlYAAQAAAAEAAAAvAAAAPgAAAG0AAABAAAAAsQAAAAAAAAC1AAAAAAABAAAAAAABAAtHb29nbGVBZFJvdwArAAP4AndwrLz/////XNXw8f////4AAAAC7uuuO4W/V3m5Bm/xpI7tdQAAAQAAAASFv1d5AAoke3VuaXRLZXl9pI7tdQANJHtuYXRpdmVUeXBlfe7rrjsAB3VuaXRLZXm5Bm/xAApuYXRpdmVUeXBlAAAAAA==",
  FacebookAdRow: "QUxJVlYAAQAAAAEAAAAvAAAAOAAAAGcAAAAdAAAAiAAAAAAAAACMAAAAAAABAAAAAAABAA1GYWNlYm9va0FkUm93ACMAA/kCd3CsvP////9c1fDx/////gAAAAHu6647hb9XeQAAAQAAAAKFv1d5AAoke3VuaXRLZXl97uuuOwAHdW5pdEtleQAAAAA=",
  ImageRow: "QUxJVlYAAQAAAAEAAAAvAAAATgAAAH0AAAAOAAAAjwAAAAAAAACTAAAAAAABAAAAAAABAAhJbWFnZVJvdwA+AAACAndwrLz/////XNXw8f////4AAAAAAAAAAAkCd3CsvAAAADBc1fDxAAAAMAAAAAEAAb3kv6NKGQAAAQEAAAABv6NKGQAIJHtpbWFnZX0AAAAA",
};

var PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGNQaHgARAwQCgAnDgYBfm8hlgAAAABJRU5ErkJggg==";

/* What the jobs saw, in order; the LOG id answers it. */
var LOG = [];

function log() {
  LOG.push(Array.prototype.slice.call(arguments));
}

function card(id, items) {
  return { type: "container-oneColumn", id: id, items: items };
}

var SCREENS = {
  "SCREEN.JOBS": function () {
    return { screenObject: {}, templates: TEMPLATES, data: [
      card("search", [{ type: "MEditView", bindId: "search", hint: "Search",
        actionChanged: "log('changed', NATIVE.READ_DATA_BY_ID('search', -1).text)",
        actionOnEnter: "var a = {value: {}}; a.value.extras = {}; log('enter', a.value.extras.text);" }]),
      card("ads", [{ type: "GoogleAdRow", unitKey: "native-unit", nativeType: "medium" },
                   { type: "FacebookAdRow", unitKey: "fb-unit" }]),
      card("images", [{ type: "ImageRow", image: BACKEND_URL + "img.png" }, { type: "ImageRow", image: PNG }])
    ] };
  },
  /* Cards whose load the script fails. */
  "SCREEN.FAILING": function () {
    var lazy = card("lazy", []), paged = card("paged", []);
    lazy.load = paged.load = "CARD.FAIL";
    paged.loadType = 1;
    paged.hasMore = true;
    return { screenObject: {}, templates: TEMPLATES, data: [card("top", [{ type: "ImageRow", image: PNG }]), lazy, paged] };
  },
  "CARD.FAIL": function () {
    throw new Error("no such card");
  },
  "LOG": function () {
    return { log: LOG };
  }
};

function SCREEN(args, done) {
  var job = SCREENS[args.screenId];
  if (job) {
    return job(args, done);
  }
  /* Any other id is a screen the app was sent to (a success, fail or noappfound id). */
  log("screen", args.screenId);
  return {};
}

/* The player's requests: "DATA" reads the shared object and changes it. */
function TRACK(args) {
  var data = NATIVE.DATA();
  var liked = data.liked;
  data.liked = liked + 1;
  data.played = true;
  return { url: "" + liked };
}
