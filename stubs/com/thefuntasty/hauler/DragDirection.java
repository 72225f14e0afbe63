// Replacement for Hauler: not the original library. The way a HaulerView was dragged off.
package com.thefuntasty.hauler;

public enum DragDirection {
    UP,
    DOWN
}
