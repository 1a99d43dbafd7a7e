/*
 * Accepts a serial number only if, ignoring case, its leading characters fit one of two
 * nine-character patterns that need 'D' first and '2' or '1' sixth, with '*' matching any
 * character.
 */
package univ.com.evbefen.iddk.filterSerial;

public class IddkCheckSerialFilter
{
    public static boolean filterSerialNumber(String SerialNumber)
    {
        boolean matched=true;
        // Null, empty and a lone space return false without trying the patterns.
        if ((SerialNumber == null) || SerialNumber.equals("") || SerialNumber.equals(" ")) {
            return false;
        } 
        
        // '*' in a pattern matches any character
        String [] patternToMatch = {"D****2***".toUpperCase(),"D****1***".toUpperCase()};
        int index, length = patternToMatch.length;
        int p;
        String str = SerialNumber.toUpperCase();
        int strlen= str.length();
        int patlen;
        for(index=0;index<length;index++)
        {
            patlen=patternToMatch[index].length();
            
            matched=true;
            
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
        
        // When every pattern fails, matched holds the false set by the last one; "D" alone returns
        // true because only one character is compared.
        return matched;
    }
}
