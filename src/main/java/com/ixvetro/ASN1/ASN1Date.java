package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * ASN.1 UTCTime or GeneralizedTime, written in UTC to the second with "Z".
 */
public class ASN1Date extends ASN1GenericPrimitive {

    private Date date;

    /**
     * @param d the time.
     * @param generalized GeneralizedTime when true, UTCTime when false.
     */
    public ASN1Date(Date d, boolean generalized) {
        super(generalized ? 24 : 23);
        date = new Date(d.getTime() / 1000 * 1000);
        contents = format(generalized ? "yyyyMMddHHmmss'Z'" : "yyMMddHHmmss'Z'")
            .format(date).getBytes();
    }

    /**
     * Read a UTCTime or a GeneralizedTime from a stream.
     */
    public ASN1Date(InputStream is) throws IOException {
        super(is);
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    public void input(InputStream is) throws IOException {
        super.input(is);
        if (identifier != 23 && identifier != 24)
            throw new ASN1FormatException("Expected a time, got identifier " + identifier);
        String s = new String(contents, "ISO-8859-1");
        String t = s.endsWith("Z") ? s.substring(0, s.length() - 1) : s;
        try {
            if (identifier == 23) {
                int yy = Integer.parseInt(t.substring(0, 2));
                t = (yy >= 50 ? "19" : "20") + t;
            }
            if (t.length() == 12)
                t += "00";
            if (t.length() != 14)
                throw new ASN1FormatException("Bad time " + s);
            date = format("yyyyMMddHHmmss").parse(t);
        } catch (ParseException e) {
            throw new ASN1FormatException("Bad time " + s);
        } catch (RuntimeException e) {
            throw new ASN1FormatException("Bad time " + s);
        }
    }

    /**
     * Read a UTCTime or a GeneralizedTime from a stream and return it.
     */
    public static Date inputValue(InputStream is) throws IOException {
        return new ASN1Date(is).getDate();
    }

    /**
     * The time.
     */
    public Date getDate() {
        return date;
    }

    public String toString() {
        return date.toString();
    }
}
