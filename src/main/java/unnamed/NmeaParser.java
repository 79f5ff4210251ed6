/*
 * Decodes single NMEA sentences and checks their checksums. parseSentence reads fields in order
 * through a Tokenizer and writes RMC time and position strings and GGA fix data into a GpsFix. It
 * writes GSV and GSA satellite data into a SatelliteSet and returns 0 to 3 for the sentence type.
 * GSV sequencing depends on two static fields shared by every call, so the parts of a multi-part
 * satellite list must arrive in one ordered stream.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class NmeaParser
{
    /**
     * Static and shared by all callers: the part count announced by the last GSV part 1, and the
     * number of the last GSV part seen; both are -1 before any GSV.
     */
    private static int totalSentences = -1;
    private static int lastSentenceNo = -1;

    public static int parseSentence(String nmeaSentence, GpsFix fix, SatelliteSet satellites) throws UnsupportedTypeException, UnexpectedEndException
    {
        Tokenizer tokenizer = new Tokenizer(nmeaSentence);
        int sentenceType = 0;

        try
        {
            String identifier = tokenizer.next();

            // RMC fields are stored as raw strings, except the time, the date and the status.
            if (identifier.equals("$GPRMC"))
            {
                sentenceType = 0;

                String timeStr = tokenizer.next();
                // "123519" becomes "12:35:19". "123519.25" has length 9, so "25" from index 7 is
                // appended, giving "12:35:19.25". A time shorter than six characters raises
                // StringIndexOutOfBoundsException, which is reported as an unexpected end.
                fix.utcTime = timeStr.substring(0, 2) + ":" + timeStr.substring(2, 4) + ":" + timeStr.substring(4, 6);

                if (timeStr.length() > 7)
                {
                    fix.utcTime = fix.utcTime + "." + timeStr.substring(7);
                }

                // Status "V" sets the warning flag; any other value clears it.
                fix.warning = tokenizer.next().equals("V");
                fix.latitude = tokenizer.next();
                fix.latitudeDirection = tokenizer.next();
                fix.longitude = tokenizer.next();
                fix.longitudeDirection = tokenizer.next();
                fix.groundSpeed = tokenizer.next();
                fix.courseMadeGood = tokenizer.next();

                String dateStr = tokenizer.next();
                // "230394" becomes "23.03.94".
                fix.utcDate = dateStr.substring(0, 2) + "." + dateStr.substring(2, 4) + "." + dateStr.substring(4, 6);
                fix.utcTimeAndDate = fix.utcTime + "/" + fix.utcDate;
            }
            else if (identifier.equals("$GPGGA"))
            {
                sentenceType = 1;

                // Skips the time, latitude, its hemisphere, longitude and its hemisphere.
                tokenizer.next();
                tokenizer.next();
                tokenizer.next();
                tokenizer.next();
                tokenizer.next();

                try
                {
                    fix.quality = Integer.parseInt(tokenizer.next());
                }
                catch (NumberFormatException e)
                {
                    fix.quality = 0;
                }

                // Skips the satellite count and the horizontal dilution.
                tokenizer.next();
                tokenizer.next();

                try
                {
                    double altitude = Double.parseDouble(tokenizer.next());
                    // With quality 0 the previous altitude is kept; only an unparsable field
                    // resets it to 0.
                    if (fix.quality != 0)
                    {
                        fix.altitude = altitude;
                    }
                }
                catch (NumberFormatException e)
                {
                    fix.altitude = 0.0D;
                }
            }
            else if (identifier.equals("$GPGSV"))
            {
                sentenceType = 2;

                int totalMsgs = 0;
                try
                {
                    totalMsgs = Integer.parseInt(tokenizer.next());
                }
                catch (NumberFormatException e) {}

                int msgNo = 1;
                try
                {
                    msgNo = Integer.parseInt(tokenizer.next());
                }
                catch (NumberFormatException e) {}

                int totalSats = 0;
                try
                {
                    totalSats = Integer.parseInt(tokenizer.next());
                }
                catch (NumberFormatException e) {}

                // A message out of sequence leaves the satellite set incomplete.
                if (msgNo == 1)
                {
                    satellites.reset();
                    totalSentences = totalMsgs;
                }
                else if (msgNo != lastSentenceNo + 1 || msgNo > totalSentences)
                {
                    satellites.complete = false;
                }

                lastSentenceNo = msgNo;

                // Each part carries up to four satellites: 10 in view and part 3 give min(4, 10 −
                // 8) = 2, and a negative result skips the loop.
                int satsInMsg = Math.min(4, totalSats - (msgNo - 1) * 4);
                for (int i = 0; i < satsInMsg; i++)
                {
                    SatelliteInfo sat = new SatelliteInfo();
                    // Elevation, azimuth or SNR that fail to parse, including empty fields that
                    // parseInt rejects, become -1.
                    sat.randomCode = tokenizer.next();

                    int elevation;
                    try
                    {
                        elevation = Integer.parseInt(tokenizer.next());
                    }
                    catch (NumberFormatException e)
                    {
                        elevation = -1;
                    }
                    sat.elevation = elevation;

                    int azimuth;
                    try
                    {
                        azimuth = Integer.parseInt(tokenizer.next());
                    }
                    catch (NumberFormatException e)
                    {
                        azimuth = -1;
                    }
                    sat.azimuth = azimuth;

                    int snr;
                    try
                    {
                        snr = Integer.parseInt(tokenizer.next());
                    }
                    catch (NumberFormatException e)
                    {
                        snr = -1;
                    }
                    sat.snr = snr;

                    satellites.addSatellite(sat, true);
                }
            }
            else if (identifier.equals("$GPGSA"))
            {
                sentenceType = 3;

                // Skips the selection mode; the fix type is parsed but not kept.
                tokenizer.next();

                try
                {
                    Integer.parseInt(tokenizer.next());
                }
                catch (NumberFormatException e) {}

                satellites.clearNames();

                // Reads all twelve PRN fields; empty fields are skipped.
                for (int i = 3; i <= 14; i++)
                {
                    String prn = tokenizer.next();
                    if (prn.equals(""))
                    {
                        continue;
                    }
                    satellites.setSatelliteFlag(prn, true, false);
                }

                try
                {
                    // A value of -1.0 marks each dilution that failed to parse.
                    fix.pdop = Double.parseDouble(tokenizer.next());
                }
                catch (NumberFormatException e)
                {
                    fix.pdop = -1.0D;
                }

                try
                {
                    fix.hdop = Double.parseDouble(tokenizer.next());
                }
                catch (NumberFormatException e)
                {
                    fix.hdop = -1.0D;
                }

                try
                {
                    fix.vdop = Double.parseDouble(tokenizer.next());
                }
                catch (NumberFormatException e)
                {
                    fix.vdop = -1.0D;
                }
            }
            else
            {
                // Any other identifier, such as "$GPVTG", is rejected.
                throw new UnsupportedTypeException("Type " + identifier + " is not supported");
            }

            return sentenceType;
        }
        catch (NoSuchElementException e)
        {
            // Running out of fields is reported the same way as a time or date string that is too
            // short.
            throw new UnexpectedEndException("Unexpected end of input");
        }
        catch (StringIndexOutOfBoundsException e)
        {
            throw new UnexpectedEndException("Unexpected end of input");
        }
    }

    public static boolean isValidChecksum(String nmeaSentence)
    {
        boolean valid = false;

        // The last three characters must be '*' plus two hex digits, so a sentence ending "*4F"
        // goes on to be checked and one ending "*4" does not.
        if (nmeaSentence != null && nmeaSentence.length() > 6 &&
            nmeaSentence.charAt(0) == '$' && nmeaSentence.charAt(nmeaSentence.length() - 3) == '*')
        {
            byte expectedChecksum;
            try
            {
                // The digits after the first '*' are parsed as a signed byte; for ASCII input the
                // XOR of the characters stays below 0x80 and fits.
                String chksumStr = nmeaSentence.substring(nmeaSentence.indexOf('*') + 1, nmeaSentence.length());
                expectedChecksum = Byte.parseByte(chksumStr, 16);
            }
            catch (NumberFormatException e)
            {
                return false;
            }

            // XOR of all characters between '$' and '*'.
            byte calculatedChecksum = 0;
            byte[] sentenceBytes;
            sentenceBytes = nmeaSentence.getBytes();

            // Starting at index 1 skips '$', and stopping at length − 3 excludes "*XY"; this
            // relies on the '*' position checked above.
            for (int i = 1; i < sentenceBytes.length - 3; i++)
            {
                calculatedChecksum = (byte)(calculatedChecksum ^ sentenceBytes[i]);
            }

            if (calculatedChecksum == expectedChecksum)
            {
                valid = true;
            }
        }

        return valid;
    }
}
