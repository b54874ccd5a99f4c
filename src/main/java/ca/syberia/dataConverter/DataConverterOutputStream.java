package ca.syberia.dataConverter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

/**
 * A buffered data stream on a file, with writers for the fixed-width text fields of the output
 * formats. Text is written one byte a character.
 */
public class DataConverterOutputStream extends DataOutputStream
{
   public DataConverterOutputStream(String name) throws FileNotFoundException
   {
      this(new File(name));
   }

   public DataConverterOutputStream(File file) throws FileNotFoundException
   {
      super(new BufferedOutputStream(new FileOutputStream(file)));
   }

   public void writeSpace() throws IOException
   {
      write(' ');
   }

   public void writeSpaces(int count) throws IOException
   {
      for (int i = 0; i < count; i++)
      {
         writeSpace();
      }
   }

   public void writeString(String string) throws IOException
   {
      writeBytes(string);
   }

   /**
    * Writes exactly width characters: the string padded on the right with spaces, or cut.
    */
   public void writeString(String string, int width) throws IOException
   {
      if (string.length() > width)
      {
         string = string.substring(0, width);
      }
      writeString(string);
      writeSpaces(width - string.length());
   }

   /**
    * Right-aligned in width characters with the given decimals and '.' as the decimal point, e.g.
    * 1200 at 9.3 gives " 1200.000".
    */
   public void writeDouble(double value, int width, int decimals) throws IOException
   {
      writeString(String.format(Locale.ROOT, "%" + width + "." + decimals + "f", value));
   }

   public void writeEndOfLine() throws IOException
   {
      write('\n');
   }

   /**
    * The date of a time in seconds since 1970.
    */
   public Date getDateFromTime(double seconds)
   {
      return new Date(Math.round(seconds * 1000.0));
   }
}
