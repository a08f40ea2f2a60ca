/*
 * Lets every non-leaf object through and leaves the decision for each leaf to the
 * PresentationMapper at the fixed inverse scale.
 */
package no.welraria.giscore;

public class PresentationScaleFilter implements CommonFilter {
  private PresentationMapper PM;
  private double invScale;

  /**
   *
   * @param aPM PresentationMapper
   * @param anInvScale double
   */
  public PresentationScaleFilter(PresentationMapper aPM,
                                 double anInvScale) {
    PM = aPM;
    invScale = anInvScale;
  }

  public boolean accept(CommonModel cm) {
    if ( cm.isLeaf()) {
      GisLeafModel lLeaf = (GisLeafModel) cm;
      return PM.doDraw(lLeaf,invScale);
    } else
      return true;
  }

}
