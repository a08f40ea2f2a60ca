package no.welraria.giscore;

/**
 * Edit model of a point; a point with one can be edited and moved.
 */
public interface PointEditModel extends TransformModel, SelectModel
{
}
