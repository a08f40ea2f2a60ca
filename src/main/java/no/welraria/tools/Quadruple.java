/*
 * Extends Tripple with a fourth value used in equality and hashing: two Quadruples are equal only
 * when Tripple's comparison holds and their fourth values are both null or equal.
 */
package no.welraria.tools;

/**
 * A Tripple with a fourth value.
 */
public class Quadruple extends Tripple
{
    public static final long serialVersionUID = 4281334048698968098L;

    private Object fourth;

    public Quadruple(Object aFirst, Object aSecond, Object aThird, Object aFourth) {
        super(aFirst, aSecond, aThird);
        fourth = aFourth;
    }

    public Object getFourth() {
        return fourth;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Quadruple) || !super.equals(o)) {
            return false;
        }
        Object otherFourth = ((Quadruple) o).fourth;
        return fourth == null ? otherFourth == null : fourth.equals(otherFourth);
    }

    @Override
    public int hashCode() {
        // A null fourth adds 0, so the hash is then just the Tripple hash times 31.
        return super.hashCode() * 31 + (fourth == null ? 0 : fourth.hashCode());
    }
}
