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
 *
 * A cell's "action" is a piece of script that the app runs in its screen command's context
 * (TangramHost.dispatchAction), where NATIVE, PLAYER and the functions below are globals.
 */

/* VirtualView templates, compiled from stubs/server/templates/*.xml (see its README), base64. */
var TEMPLATES = {
  TextRow: "QUxJVlYAAQAAAAEAAAAvAAAA4AAAAQ8AAAAfAAABMgAAAAAAAAE2AAAAAAABAAAAAAABAAdUZXh0Um93ANEAAAIIqjL10AAAAAAMD7GcAAAAClzV8PH////+sJhVLv////8qjHiLAAAAEAVfR4QAAAAKd3CsvP////+mhd+4AAAAEAAAAAAAAAAABwZcrLqNAAAAAsQtOs4AAAAQXNXw8f////4GI07/AAAAAXdwrLz/////wJsuNv8hISEAAAABADZFLdI48LwAAAEAAAcGXKy6jQAAAALELTrOAAAADFzV8PH////+BiNO/wAAAAF3cKy8/////8CbLjb/dXV1AAAAAQA2RS1wLLRuAAABAQAAAALSOPC8AAgke3RpdGxlfXAstG4ACyR7c3VidGl0bGV9AAAAAA==",
  ButtonRow: "QUxJVlYAAQAAAAEAAAAvAAAArwAAAN4AAAAdAAAA/wAAAAAAAAEDAAAAAAABAAAAAAABAAlCdXR0b25Sb3cAngAAAgmqMvXQAAAAAQAv/2wAAAAwDA+xnAAAAAxc1fDx/////rCYVS7/P1G1Kox4iwAAABAFX0eEAAAADHdwrLz/////poXfuAAAABAAAAABqy9+Nn2QdFAAAAAABwbELTrOAAAAEFzV8PH////+ELhyTgAAACAGI07/AAAAAXdwrLz/////wJsuNv////8AAAABADZFLdI48LwAAAEBAAAAAn2QdFAACSR7YWN0aW9ufdI48LwACCR7dGl0bGV9AAAAAA=="
};

/* The catalogue: every track streams the same short tone served at audio/tone.wav; the player
   screen's "more" of a track loads its playerMoreQuery. */
var TRACKS = [
  { trackId: "tone-1", title: "Tone One", subtitle: "Stand-in backend", artist: "Stand-in",
    url: "track:tone-1", duration: 2000, playerMoreQuery: "ACTION.OPEN.LIBRARY" },
  { trackId: "tone-2", title: "Tone Two", subtitle: "Stand-in backend", artist: "Stand-in",
    url: "track:tone-2", duration: 2000, playerMoreQuery: "ACTION.OPEN.LIBRARY" }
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

function trackRows(playable) {
  var rows = [];
  for (var i = 0; i < TRACKS.length; i++) {
    rows.push(playable ? buttonRow(TRACKS[i].title, "PLAYER.PLAY_TRACKS(TRACKS, " + i + ", false)")
                       : textRow(TRACKS[i].title, TRACKS[i].artist));
  }
  return rows;
}

/* A page of the paged card: two rows, and the id of the next page while there is one. */
function page(n) {
  var answer = { data: [textRow("Page " + n + " row 1"), textRow("Page " + n + " row 2")],
                 hasNextPart: n < 2 };
  if (n < 2) {
    answer.next = "CARD.PAGE." + (n + 1);
  }
  return answer;
}

var SCREENS = {
  "APPLICATION": function () {
    /* The app's own host (Application.getWebSession) follows the same keys as the screens. */
    if (GLOBAL.NATIVE) {
      NATIVE.RELOAD_DATA_FROM({ screenObject: EVENTS }, 0);
    }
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
      card("browser-tracks", trackRows(false)),
      card("browser-actions", [
        buttonRow("Play all", "PLAYER.PLAY_TRACKS(TRACKS, 0, false)"),
        buttonRow("Library", "NATIVE.OPEN_NEW_SCREEN('SCREEN.LIBRARY.REQUEST', true)"),
        buttonRow("Now playing", "PLAYER.SHOW_PLAYER()")
      ])
    ]);
  },
  "SCREEN.LIBRARY.REQUEST": function () {
    return screen([
      card("library-header", [textRow("Library", TRACKS.length + " tracks")]),
      card("library-tracks", trackRows(true)),
      card("library-actions", [buttonRow("Back", "NATIVE.BACK()")])
    ]);
  },
  /* The screens below show what the NATIVE module does, one button a job. A bottom sheet's
     cells send their action to the activity, which loads it as a screen id. */
  "SCREEN.TOOLS.REQUEST": function () {
    return screen([
      card("tools-header", [textRow("Tools", "What the app's modules do")]),
      card("tools-actions", [
        buttonRow("Pick", "NATIVE.OPEN_SCREEN_FOR_RESULT('SCREEN.PICK.REQUEST', false)"),
        buttonRow("Alert", "NATIVE.ALERT({title: 'Alert', message: 'Choose one', positive: 'Yes', " +
            "positiveAction: 'ACTION.TOAST.Yes', negative: 'No', negativeAction: 'ACTION.TOAST.No', " +
            "neutral: 'Later', neutralAction: 'ACTION.TOAST.Later'})"),
        buttonRow("Toast", "NATIVE.SHOWTOAST('Hello')"),
        buttonRow("Read", "NATIVE.SHOWTOAST(NATIVE.READ_DATA_BY_ID('tools-header', 0).subtitle)"),
        buttonRow("Replace", "NATIVE.RELOAD_DATA_REPLACE(screen([card('replaced', [textRow('Replaced')])]), 2)"),
        buttonRow("Replace id", "NATIVE.RELOAD_DATA_REPLACE_ID(screen([card('by-id', [textRow('By id')])]), 'replaced')"),
        buttonRow("From", "NATIVE.RELOAD_DATA_FROM(screen([card('from', [textRow('From')])]), 2)"),
        buttonRow("Sheet", "NATIVE.OPEN_BOTTOM_SHEET('SCREEN.SHEET.REQUEST', true)")
      ]),
      card("tools-slot", [textRow("Slot")]),
      card("tools-footer", [textRow("Footer")])
    ]);
  },
  /* A card that loads its cells by its "load" id, and one that loads them page by page. */
  "SCREEN.CARDS.REQUEST": function () {
    var lazy = card("cards-lazy", []);
    lazy.load = "CARD.LAZY";
    var paged = card("cards-paged", []);
    paged.load = "CARD.PAGE.1";
    paged.loadType = 1;
    paged.hasMore = true;
    return screen([card("cards-header", [textRow("Cards")]), lazy, paged]);
  },
  "SCREEN.PICK.REQUEST": function () {
    return screen([
      card("pick-actions", [buttonRow("Library", "NATIVE.BACK_RESULT('ACTION.TOAST.Picked', false)")])
    ]);
  },
  "SCREEN.SHEET.REQUEST": function () {
    return screen([
      card("sheet-actions", [buttonRow("Library", "ACTION.OPEN.LIBRARY")])
    ]);
  },
  "CARD.LAZY": function () {
    return { data: [textRow("Loaded", "by the card's load")] };
  },
  "CARD.PAGE.1": function () {
    return page(1);
  },
  "CARD.PAGE.2": function () {
    return page(2);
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
  var toast = /^ACTION\.TOAST\.(.*)$/.exec(id);
  if (toast) {
    requireModule("NATIVE").SHOWTOAST(toast[1]);
    return {};
  }
  var play = /^ACTION\.PLAY\.(\d+)$/.exec(id);
  if (play && +play[1] < TRACKS.length) {
    requireModule("PLAYER").PLAY_TRACKS(TRACKS, +play[1], false);
    return {};
  }
  if (/^EVENT\./.test(id)) {
    if (GLOBAL.NATIVE) {
      NATIVE.SHOWTOAST(id);
    }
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
