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
}
