// Stand-in for the camera library's size selector (outside code): the stand-in camera's pictures
// keep the size of the image it sees, so a selector only carries its name.
package com.otaliastudios.cameraview.size;

/**
 * Declares no select method, unlike the library's interface, which picks sizes from a list.
 */
public interface SizeSelector {
}
