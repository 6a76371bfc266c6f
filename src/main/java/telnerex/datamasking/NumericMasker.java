package telnerex.datamasking;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;

/**
 * Masks a numeric column with random values in a range. The masking information (ninfo) holds
 * two numbers, the lower and the upper bound; each value is replaced by a uniformly drawn number
 * between them, rounded to the column's scale (BigDecimal) or to a whole number (BigInteger,
 * Long, Integer). Null stays null.
 */
public class NumericMasker implements MaskerInterface {
    private final String name;
    private final BigDecimal low;
    private final BigDecimal high;
    private final int scale;
    private final PseudoRandom pr = new PseudoRandom(false);

    public NumericMasker(String name, List<String> ninfo, int scale) throws Exception {
        if (ninfo.size() != 2)
            throw new Exception("Numeric masking of " + name + " needs a lower and an upper bound, got " + ninfo);
        this.name = name;
        this.low = new BigDecimal(ninfo.get(0).trim());
        this.high = new BigDecimal(ninfo.get(1).trim());
        if (low.compareTo(high) > 0)
            throw new Exception("Numeric masking of " + name + ": lower bound " + low + " is above upper bound " + high);
        this.scale = Math.max(scale, 0);
    }

    @Override
    public Object mask(Object o) throws Exception {
        if (o == null)
            return null;
        BigDecimal drawn = low.add(high.subtract(low).multiply(BigDecimal.valueOf(pr.uniform())));
        if (o instanceof BigDecimal)
            return drawn.setScale(scale, RoundingMode.HALF_UP);
        BigInteger whole = drawn.setScale(0, RoundingMode.HALF_UP).toBigInteger();
        if (o instanceof BigInteger)
            return whole;
        if (o instanceof Long)
            return whole.longValue();
        if (o instanceof Integer)
            return whole.intValue();
        throw new Exception("Cannot mask column " + name + " of class " + o.getClass().getName() + " as a number");
    }
}
