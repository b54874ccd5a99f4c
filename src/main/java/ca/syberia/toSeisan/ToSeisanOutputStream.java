/*
 * Writes timestamps as text in four fixed layouts, all in GMT. Each writer accepts either a
 * double, which it turns into a Date through the inherited getDateFromTime, or a Date. It formats
 * the time with the SimpleDateFormat kept for that layout and hands the text to the inherited
 * writeString. The width it passes is the length of the layout's pattern.
 */
package ca.syberia.toSeisan;

import ca.syberia.dataConverter.DataConverterOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ToSeisanOutputStream extends DataConverterOutputStream {
    
    private static final String TIME_ZONE = "GMT";
    private static final String SFILE_DATE_FORMAT = "yyyy MMdd HHmm ss.S";
    private static final String WAVEFORM_DATE_FORMAT = "yy DDD MM dd HH mm ss.SSS";
    private static final String ACTION_DATE_FORMAT = "yy-MM-dd HH:mm";
    private static final String ID_DATE_FORMAT = "yyyyMMddHHmmss";
    
    /**
     * Milliseconds since the Unix epoch at the start of 2000 in GMT. Only writeWaveformTime uses
     * it, to choose a century digit.
     */
    private static final long YEAR_2000 = 946684800000L; 

    public ToSeisanOutputStream(String name) throws FileNotFoundException {
        super(name);
    }

    public ToSeisanOutputStream(File file) throws FileNotFoundException {
        super(file);
    }
    
    public void writeWaveformTime(double time) throws IOException {
        writeWaveformTime(getDateFromTime(time));
    }

    public void writeWaveformTime(Date time) throws IOException {
        // The yy pattern keeps two year digits, so this prefix tells the centuries apart. A 1999
        // time writes "0" and then "99", while a 2099 time writes "1" and then "99".
        if (time.getTime() < YEAR_2000)
            writeString("0");
        else
            writeString("1");
        // The pattern is 25 characters long, and SSS always yields three digits, so the formatted
        // text fills the width exactly.
        writeString(getWaveformFormatter().format(time), WAVEFORM_DATE_FORMAT.length());    
    }
    
    public void writeSFileTime(double time) throws IOException {
        writeSFileTime(getDateFromTime(time));
    }

    public void writeSFileTime(Date time) throws IOException {
        writeString(getSfileFormatter().format(time), SFILE_DATE_FORMAT.length());
    }
    
    public void writeActionTime(double time) throws IOException {
        writeActionTime(getDateFromTime(time));
    }

    public void writeActionTime(Date time) throws IOException {
        writeString(getActionFormatter().format(time), ACTION_DATE_FORMAT.length());
    }
    
    public void writeIDTime(double time) throws IOException {
        writeIDTime(getDateFromTime(time));
    }

    public void writeIDTime(Date time) throws IOException {
        // This gives 14 digits with no separators. For example, 1 Feb 2005 13:07:45 GMT becomes
        // 20050201130745.
        writeString(getIDFormatter().format(time), ID_DATE_FORMAT.length());
    }
    
    protected SimpleDateFormat getSfileFormatter() {
        // Each formatter is built on first use and then reused. Setting the zone to GMT means the
        // output does not depend on the JVM's default zone.
        if (m_sfileFormatter == null) {
            // Milliseconds as three digits, which writeSFileTime cuts to tenths.
            m_sfileFormatter = new SimpleDateFormat(SFILE_DATE_FORMAT + "SS");
            m_sfileFormatter.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
        }
        return m_sfileFormatter;
    }
    
    protected SimpleDateFormat getActionFormatter() {
        if (m_actionFormatter == null) {
            m_actionFormatter = new SimpleDateFormat(ACTION_DATE_FORMAT);
            m_actionFormatter.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
        }
        return m_actionFormatter;
    }
    
    protected SimpleDateFormat getIDFormatter() {
        if (m_idFormatter == null) {
            m_idFormatter = new SimpleDateFormat(ID_DATE_FORMAT);
            m_idFormatter.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
        }
        return m_idFormatter;
    }
    
    protected SimpleDateFormat getWaveformFormatter() {
        if (m_waveformFormatter == null) {
            m_waveformFormatter = new SimpleDateFormat(WAVEFORM_DATE_FORMAT);
            m_waveformFormatter.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
        }
        return m_waveformFormatter;
    }
    
    
    /**
     * These are per-instance caches, filled lazily by the getters above.
     */
    private SimpleDateFormat m_waveformFormatter, m_sfileFormatter, m_actionFormatter, m_idFormatter;

}
