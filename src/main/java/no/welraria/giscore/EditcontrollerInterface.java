package no.welraria.giscore;

/**
 * The map client's edit controller, passed to the layers when they are asked for their edit
 * buttons.
 */
public interface EditcontrollerInterface {
}
