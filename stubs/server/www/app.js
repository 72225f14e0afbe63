/*
 * The backend stand-in's screen script (stubs/server), written for this project.
 *
 * Contract (app.api.request.ApiCommand): the app evaluates this script once per command with the
 * global BACKEND_URL (this server's URL, ending in "/") and its modules as globals (NATIVE,
 * PLAYER, INTERAD, GIN, DATABASE, ...; which ones depends on the command). It then calls
 *   SCREEN(args, done)  for DemoApi requests, args.screenId being a screen id or an action id;
 *                       the answer is the screen JSON {screenObject, templates, data}, or {} for
 *                       ids that only act through modules;
 *   TRACK(args, done)   for PlayerApi requests, args.id being a track's "url" field; the answer
 *                       is {url: stream URL}.
 * A function returns its answer, or returns undefined and calls done(answer) later
 * (done(null, message) for a failure). Throwing gives the app an error response, as does an
 * unknown id.
 */

/* VirtualView templates, compiled from stubs/server/templates/*.xml (see its README), base64. */
var TEMPLATES = {
  TextRow: "QUxJVlYAAQAAAAEAAAAvAAAA4AAAAQ8AAAAfAAABMgAAAAAAAAE2AAAAAAABAAAAAAABAAdUZXh0Um93ANEAAAIIqjL10AAAAAAMD7GcAAAAClzV8PH////+sJhVLv////8qjHiLAAAAEAVfR4QAAAAKd3CsvP////+mhd+4AAAAEAAAAAAAAAAABwZcrLqNAAAAAsQtOs4AAAAQXNXw8f////4GI07/AAAAAXdwrLz/////wJsuNv8hISEAAAABADZFLdI48LwAAAEAAAcGXKy6jQAAAALELTrOAAAADFzV8PH////+BiNO/wAAAAF3cKy8/////8CbLjb/dXV1AAAAAQA2RS1wLLRuAAABAQAAAALSOPC8AAgke3RpdGxlfXAstG4ACyR7c3VidGl0bGV9AAAAAA==",
  ButtonRow: "QUxJVlYAAQAAAAEAAAAvAAAArwAAAN4AAAAdAAAA/wAAAAAAAAEDAAAAAAABAAAAAAABAAlCdXR0b25Sb3cAngAAAgmqMvXQAAAAAQAv/2wAAAAwDA+xnAAAAAxc1fDx/////rCYVS7/P1G1Kox4iwAAABAFX0eEAAAADHdwrLz/////poXfuAAAABAAAAABqy9+Nn2QdFAAAAAABwbELTrOAAAAEFzV8PH////+ELhyTgAAACAGI07/AAAAAXdwrLz/////wJsuNv////8AAAABADZFLdI48LwAAAEBAAAAAn2QdFAACSR7YWN0aW9ufdI48LwACCR7dGl0bGV9AAAAAA=="
};

/* The catalogue: every track streams the same short tone served at audio/tone.wav. */
var TRACKS = [
  { trackId: "tone-1", title: "Tone One", subtitle: "Stand-in backend", artist: "Stand-in",
    url: "track:tone-1", duration: 2000 },
  { trackId: "tone-2", title: "Tone Two", subtitle: "Stand-in backend", artist: "Stand-in",
    url: "track:tone-2", duration: 2000 }
];

/* The keys the app sends (TangramHost.loadScreenByKey), each mapped to an id answered below. */
var EVENTS = {
  onResume: "EVENT.RESUME",
  onPause: "EVENT.PAUSE",
  onBackPressed: "EVENT.BACK",
  PlayerStateChange: "EVENT.PLAYER.STATE",
  PlayerMetadataChange: "EVENT.PLAYER.METADATA",
  PlayerQueueChange: "EVENT.PLAYER.QUEUE",
  DurationChange: "EVENT.PLAYER.DURATION",
  onScreenOn: "EVENT.SCREEN.ON",
  onScreenOff: "EVENT.SCREEN.OFF",
  onUserPresent: "EVENT.SCREEN.USER_PRESENT"
};

var GLOBAL = this;

function textRow(title, subtitle) {
  return { type: "TextRow", title: title, subtitle: subtitle || "" };
}

function buttonRow(title, action) {
  return { type: "ButtonRow", title: title, action: action };
}

function card(id, items) {
  return { type: "container-oneColumn", id: id, items: items };
}

function screen(cards) {
  return { screenObject: EVENTS, templates: TEMPLATES, data: cards };
}

/* The module registered under name, or an error naming it. */
function requireModule(name) {
  var m = GLOBAL[name];
  if (m === undefined || m === null) {
    throw new Error("module " + name + " is not registered");
  }
  return m;
}

function trackRows(actionPrefix) {
  var rows = [];
  for (var i = 0; i < TRACKS.length; i++) {
    rows.push(actionPrefix ? buttonRow(TRACKS[i].title, actionPrefix + i)
                           : textRow(TRACKS[i].title, TRACKS[i].artist));
  }
  return rows;
}

var SCREENS = {
  "APPLICATION": function () {
    return screen([]);
  },
  "SCREEN.BROWSER.REQUEST": function () {
    if (GLOBAL.INTERAD) {
      try {
        INTERAD.DO_INIT(BACKEND_URL + "ads/mediation.json");
      } catch (e) {
        // ads are optional: the screen is answered all the same
      }
    }
    return screen([
      card("browser-header", [textRow("Music", "Stand-in backend")]),
      card("browser-tracks", trackRows(null)),
      card("browser-actions", [
        buttonRow("Play all", "ACTION.PLAY.ALL"),
        buttonRow("Library", "ACTION.OPEN.LIBRARY"),
        buttonRow("Now playing", "ACTION.SHOW.PLAYER")
      ])
    ]);
  },
  "SCREEN.LIBRARY.REQUEST": function () {
    return screen([
      card("library-header", [textRow("Library", TRACKS.length + " tracks")]),
      card("library-tracks", trackRows("ACTION.PLAY.")),
      card("library-actions", [buttonRow("Back", "ACTION.BACK")])
    ]);
  },
  "SCREEN.MUSICPLAYER.REQUEST": function () {
    return screen([
      card("player-header", [textRow("Now playing", "Stand-in backend")]),
      card("player-actions", [buttonRow("Library", "ACTION.OPEN.LIBRARY")])
    ]);
  },
  "SCREEN.FULLMUSICPLAYER.REQUEST": function () {
    return screen([
      card("fullplayer-header", [textRow("Now playing", "Full screen")])
    ]);
  }
};

var ACTIONS = {
  "ACTION.PLAY.ALL": function () {
    requireModule("PLAYER").PLAY_TRACKS(TRACKS, 0, false);
  },
  "ACTION.OPEN.LIBRARY": function () {
    requireModule("NATIVE").OPEN_NEW_SCREEN("SCREEN.LIBRARY.REQUEST", true);
  },
  "ACTION.SHOW.PLAYER": function () {
    requireModule("PLAYER").SHOW_PLAYER();
  },
  "ACTION.BACK": function () {
    requireModule("NATIVE").BACK();
  }
};

function SCREEN(args, done) {
  var id = args.screenId;
  if (SCREENS.hasOwnProperty(id)) {
    return SCREENS[id](args);
  }
  if (ACTIONS.hasOwnProperty(id)) {
    ACTIONS[id](args);
    return {};
  }
  var play = /^ACTION\.PLAY\.(\d+)$/.exec(id);
  if (play && +play[1] < TRACKS.length) {
    requireModule("PLAYER").PLAY_TRACKS(TRACKS, +play[1], false);
    return {};
  }
  if (/^EVENT\./.test(id)) {
    return {};
  }
  throw new Error("unknown screen id: " + id);
}

function TRACK(args, done) {
  var id = String(args.id);
  if (/^https?:/.test(id)) {
    return { url: id };
  }
  for (var i = 0; i < TRACKS.length; i++) {
    if (TRACKS[i].url === id || TRACKS[i].trackId === id) {
      return { url: BACKEND_URL + "audio/tone.wav" };
    }
  }
  throw new Error("unknown track: " + id);
}
