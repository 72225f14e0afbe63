/*
 * Base type that lets PlayerCache hold any kind of floating window and show or hide it.
 */
package core.music.app.player.cache;

/**
 * A floating window registered in PlayerCache under its tag: show puts it on screen, hide takes
 * it off.
 */
public abstract class PlayerWindow {

    public abstract void show();

    public abstract void hide();
}
