package no.welraria.hrs.sar.tools;

import java.util.Comparator;

import no.welraria.hrs.sar.model.Fact;

/**
 * Comparator for comparing 2 Facts. Sorting order: Pos1=0, Pos1=1, Pos1=2 etc.
 *
 */
public class FactComparator
    implements Comparator {

  /**
   * Compare 2 Objects. First checks if both objects are Facts, in which case it
   * compares their values for Pos1, and if equal, it compares values of Pos2
   *
   * @param o1 Object
   * @param o2 Object
   * @return int 0 if equal, 1 if o1>o2 and -1 if o1<o2
   */
  public int compare(Object o1, Object o2) {
    // Orders by Pos1, then Pos2 as a tiebreak: (1,5) comes before (2,0), and (2,0) before (2,3).
    if ( (o1 instanceof Fact) && (o2 instanceof Fact)) {
      int lPos1Fact1 = ( (Fact) o1).getPos1();
      int lPos2Fact1 = ( (Fact) o1).getPos2();
      int lPos1Fact2 = ( (Fact) o2).getPos1();
      int lPos2Fact2 = ( (Fact) o2).getPos2();
      // Explicit comparisons instead of subtraction, so extreme int values cannot overflow and
      // flip the sign.
      if(lPos1Fact1<lPos1Fact2) return -1;
      if(lPos1Fact1>lPos1Fact2) return 1;
      if(lPos2Fact1<lPos2Fact2) return -1;
      if(lPos2Fact1>lPos2Fact2) return 1;
      else return 0;
    }
    else return 1;
  }
}
