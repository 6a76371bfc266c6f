package telnerex.parquet;

import archive.Controller;

import telnerex.datamasking.NumericMasker;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.apache.avro.generic.GenericRecord;

import utilities.SystemOut;

/**
 * Write a decimal column value into the given avro record during backup.
 */
class DecimalBackupSetter extends ColumnBackupSetter {

    private int size = -1;
    private int scale = -1;
    private int precision = -1;
    private boolean variableDecimalByteMode;
    private boolean loggedFlag = false;
    private String tableName;
    private BigDecimal largestValue;
    private Controller controller;

    public DecimalBackupSetter(Controller controller, String table, String name, int precision, int scale, boolean variableDecimalByteMode) throws Exception {
        super(name);
        this.controller = controller;
        this.tableName = table;
        this.scale = scale;
        this.precision = precision;
        this.variableDecimalByteMode = variableDecimalByteMode;
        // This is the fixed byte width used when variableDecimalByteMode is off, the one the
        // schema's fixed field has. It is computed from the precision, or from 0 (unknown
        // precision) when precision + scale is negative.
        size = AvroSchema.getDecimalSize(precision + scale >= 0 ? precision : 0);
        // Largest magnitude for this column. Precision 5 and scale 2 give unscaled 99999, which is
        // 999.99. It stays null when precision is not positive.
        if (precision > 0) {
            //if at least one masked value has precision that is too large, use the largest value instead of following masking method
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < precision; i++) sb.append("9");
            BigInteger bi = new BigInteger(sb.toString());
            largestValue = new BigDecimal(bi, scale);
        }
    }

    /** The scale a decimal is stored with: a negative (unknown) scale counts as 0. */
    static int getEffectiveScale(int scale) {
        return scale < 0 ? 0 : scale;
    }

    @Override
    public void setNInfo(List<String> ninfo) throws Exception {
        if (ninfo == null) return;
        NumericMasker dm = new NumericMasker(name, ninfo, scale);
        setMasker(dm);
    }

    private void set(GenericRecord rec, byte[] barray, int signum) throws Exception {
        // Padding to the fixed size must extend the sign, so negatives are filled with 0xFF. For
        // example, -1 {0xFF} stays -1 when widened.
        int fill = signum < 0 ? 255 : 0; //the sign of the value decides the fill byte
        if (variableDecimalByteMode) AvroField.putBinary(rec, ename, barray);
        else AvroField.putFixed(rec, ename, barray, size, (byte) fill);
    }

    /**
     * BigDecimal values with a smaller scale are widened rather than rounded. With scale 2, 1.5
     * becomes 1.50 (unscaled 150, bytes {0x00, 0x96}). A larger scale is rejected. BigInteger
     * values are stored unscaled as they are.
     */
    public void set(GenericRecord rec, Object obj) throws Exception {
        if (obj instanceof BigDecimal) {
            BigDecimal bd0 = (BigDecimal) obj;
            BigDecimal bd = (BigDecimal) mask(bd0);
            if (bd.scale() != scale) {
                if (bd.scale() > scale)
                    throw new Exception("Invalid scale " + bd.scale() + " > " + scale + " for " + name);
                bd = bd.setScale(scale);
            }
            BigInteger bi = bd.unscaledValue();
            byte[] barray = bi.toByteArray();
            set(rec, barray, bd.signum());
        } else if (obj instanceof BigInteger) {
            BigInteger bi0 = (BigInteger) obj;
            BigInteger bi = (BigInteger) masker.mask(bi0);
            byte[] barray = bi.toByteArray();
            set(rec, barray, bi.signum());
        } else {
            throw new Exception("Cannot process column " + name + " of class " + obj.getClass().getName() + ", expecting a decimal type");
        }
    }

    //Not currently supported
    @Override
    protected Object transform(Object obj) throws Exception {
        throw new Exception("Internal error: decimal setter transform called");
    }

    /**
     * Masked values that exceed the declared precision are clamped to plus or minus largestValue,
     * keeping the sign. The warning is sent once per setter instance, and controller must be set
     * for it.
     */
    @Override
    public Object mask(Object obj) throws Exception {

        BigDecimal bdMasked = (BigDecimal) masker.mask(obj);
        //if at least one masked value has precision that is too large, use the largest value instead of following masking method
        if (precision > 0 && bdMasked.precision() > precision) {
            //log this warning only once
            if (!loggedFlag) {
                String msg1 = "For column " + name + " in " + tableName + ", at least one masked value has precision that is too large (precision " + bdMasked.precision() + " > " + precision + ")";
                String msg2 = "The value is masked to the largest possible value instead of following the original masking method.";
                SystemOut.println("WARNING: " + msg1);
                SystemOut.println(msg2);
                String fcn = "DecimalMasking: ";
                controller.warningToParent(fcn, msg1);
                controller.warningToParent(fcn, msg2);
                loggedFlag = true;
            }
            return bdMasked.signum() < 0 ? largestValue.negate() : largestValue;
        }
        return bdMasked;
    }
}
