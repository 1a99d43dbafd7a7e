/*
 * Decides whether a serial number is accepted by comparing it, ignoring case, against five fixed
 * nine-character patterns where '*' matches any character, and returns true at the first pattern
 * that fits.
 */
package india.com.evbefen.iddk.filterSerial;

public class IddkCheckSerialFilter
{
    public static boolean filterSerialNumber(String SerialNumber)
    {
        boolean matched=true;
        // Null, empty and single-space input are rejected before any pattern is tried.
        if ((SerialNumber == null) || SerialNumber.equals("") || SerialNumber.equals(" ")) {
            return false;
        } else {
            
            // '*' in a pattern matches any character
            String [] patternToMatch = {"DE0018***".toUpperCase(),"DF0050***".toUpperCase(),"D****2***".toUpperCase(),"D****1***".toUpperCase(),"D****9***".toUpperCase()};
            int index, length = patternToMatch.length;
            int p;
            String str = SerialNumber.toUpperCase();
            int strlen= str.length();
            int patlen;
            for(index=0;index<length;index++)
            {
                patlen=patternToMatch[index].length();
                
                matched=true;
                
                // Only the first min(serial length, 9) characters are compared, so "D12342"
                // matches "D****2***" and a longer serial is judged by its first nine characters
                // alone.
                for(p=0;p<strlen && p<patlen;++p)
                {
                    if( (str.charAt(p) != patternToMatch[index].charAt(p))
                        && (patternToMatch[index].charAt(p) != '*'))
                    {
                        matched=false;
                        break;
                    }
                    
                }
                if(matched)
                {
                    break;
                }
                
            }
            
            return matched;
        }     
    }
}
