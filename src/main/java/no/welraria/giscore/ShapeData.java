package no.welraria.giscore;

import java.awt.geom.AffineTransform;

import no.welraria.geo.projection.Projection;

/**
 * What a shape needs to know about the view it is drawn in: the map to device transform, the
 * projection, the window and the inverse scale.
 */
public class ShapeData
{
  private AffineTransform viewTransform;
  private Projection projection;
  private Object winId;
  private double invScale;

  public ShapeData(AffineTransform aViewTransform, Projection aProjection, Object aWinId,
                   double anInvScale)
  {
    viewTransform = aViewTransform;
    projection = aProjection;
    winId = aWinId;
    // The fields are stored as given, so later changes to the passed transform show through
    // getViewTransform.
    invScale = anInvScale;
  }

  public AffineTransform getViewTransform()
  {
    return viewTransform;
  }

  public Projection getProjection()
  {
    return projection;
  }

  public Object getWinId()
  {
    return winId;
  }

  public double getInverseScale()
  {
    return invScale;
  }
}
