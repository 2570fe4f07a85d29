/*
 * Parses serial numbers and offers a reversible string encoding for the license checkers.
 * parseSerial takes a 24-character, dash-separated serial and picks digit groups from fixed
 * positions. It returns an invalid License unless those groups parse, fall within range and match
 * the four-digit check sum from checksum. encodeValue and decodeValue run opposite paths through
 * xorWithKey and hex conversion. Subclasses fill a Hashtable of License objects keyed by serial,
 * and readResource loads a classpath resource into a byte array.
 */
package coldfusion.license;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import com.adobe.asneu.AsnException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class LicenseBase 
{
	 
	private Hashtable entries; 
	private static final String xorKey = "KEY_PLACEHOLDER";

     protected LicenseBase()
     {
	  	// Instance fields start out null, so this test always passes and every instance gets its
	  	// own table.
	  	if(entries==null) {
			entries= new Hashtable();
     	}
     }
     
       protected void addEntry(int serial,int edition,int assembly,boolean perpetual)
	   {
		   // A later entry with the same serial replaces the earlier one, in both add methods.
		   entries.put(new Integer(serial),new License(serial,edition,assembly,perpetual));
	   }
			
       protected void addDetailedEntry(int serial,int edition,int assembly,
		                   String platform,String locale,boolean perpetual,boolean remote,License nextEdition)
	   {
		   entries.put(new Integer(serial),new License(serial,edition,assembly,
		               platform,locale,perpetual,remote,nextEdition));
	   }
			
       protected License getEntry(int serial)
       {
	   
		   Integer i=new Integer(serial);
		   Object o=entries.get(i);
		   License obj=null;
		   if(o!=null) obj=(License)o;
		   return obj;
       }
		
       public License parseSerial(String serialLine) 
       {

		   int i;
	
		   // Null or wrong-length input is rejected before any indexing, which keeps every charAt
		   // and substring below within bounds.
		   if(serialLine==null || serialLine.length()!=24)
		   {
               log("Not of length 24");	
			   return new License(false);
		   }	
	   
		   // Checks the zero-based indexes 6, 12 and 18, so a valid serial has groups of 6, 5, 5
		   // and 5 characters joined by three dashes.
		   for(i=6;i<19;i=i+6)
		   {
			   if (serialLine.substring(i,i+1).equalsIgnoreCase("-")==false)
			   {
				   return new License(false);
			   }
		   }	
	
		   // The first entry of each position table is skipped by the loops below.
		   int l[]={7,16,15,22,21,24,20,23};
		   int k[]={3,11,18,17};

		   int c[]={4,9,10,12,14};

		   char cl[]=new char[7];
		   char ck[]=new char[3];
		   char cc[]=new char[4];
	
		   // The tables hold one-based positions, hence the -1. For example l[1]=16 reads index
		   // 15, and the seven picked characters form the account number in table order.
		   for(i=1;i<=7;i++) 
			   cl[i-1]=serialLine.charAt(l[i]-1);

		   for(i=1;i<=3;i++) 
			   ck[i-1]=serialLine.charAt(k[i]-1);
	
		   for(i=1;i<=4;i++) 
			   cc[i-1]=serialLine.charAt(c[i]-1);


		   int account=0;
		   int product=0;
		   int check=0;
		   int version=0;
		   int version2=0;
		   int eversion=0;

		   // A non-digit in any picked character or prefix makes parseInt throw, which yields an
		   // invalid License. version comes from characters 4 to 6, version2 from 4 to 5, and
		   // eversion from character 8, the first after the first dash.
		   try
		   {
			   account =Integer.parseInt(new String(cl));
			   product =Integer.parseInt(new String(ck));
			   check   =Integer.parseInt(new String(cc));
			   version =Integer.parseInt(serialLine.substring(3,6));
			   version2=Integer.parseInt(serialLine.substring(3,5));
			   eversion=Integer.parseInt(serialLine.substring(7,8));
		   }
		   catch(Exception ne)
		   {  
			   return new License(false);
		   }

           log("Serial num : "+account+"|Product num : "+product+"|Check sum: "+check);
           log("Version: "+version+"|Short ver: "+version2+"|Lic Code: "+eversion);

		   // The check sum uses the raw values, before the offsets below are subtracted.
		   long checksum=checksum(account,eversion,product,version);

           log("Check Sum: "+checksum);
		   // After the offsets are removed, account must lie in 0 to 9,000,000 and product in 0 to
		   // 900, so a raw account below 739612 fails.
		   account=account-739612;

		   product-=27;
           log("Serial num : "+account+"|Product num : "+product+"|Check sum: "+check);
		   if(eversion< 0) return new License(false);
		   if(eversion>9) return new License(false);

		   if(version<   0 ) return new License(false);
		   if(version>999  ) return new License(false);

		   if(account   < 0   ) return new License(false);
		   if(account   > 90*100*1000) return new License(false);
		
		   if(product    < 0    ) return new License(false);
		   if(product    > 9*100) return new License(false);
		
		   // All four check digits are compared at once, so one wrong digit rejects the serial.
		   if(checksum!=check ) return new License(false);

		   // The result carries the whole serial, its first three characters, the version, the
		   // eversion, and the account and product with their offsets removed.
		   return new License(serialLine,
			   serialLine.substring(0,3),version,eversion,account,product); 


       }

	   /**
	    * Each check digit is a weighted sum, modulo 10, of truncated quotients such as
	    * account/100000, which keep all higher digits and not just one digit. The four results
	    * become the thousands, hundreds, tens and units digits: for instance 3, 1, 4 and 1 give
	    * 3141.
	    */
	   private long checksum(long account,long eversion,long product,long version)
	   { 
		      
           // Each of the four check sum digits is a weighted digit sum modulo 10.
		      long subtotal=(1   *(account/1000000        ))
						   +(9   *(account/100000         ))
						   +(1   *(account/10000          ))
						   +(7   *(account/1000           ))
						   +(3   *(account/100            ))
						   +(3   *(account/10             ))
						   +(1   *(account/1              ))
						   +(9   *(eversion/1             ))
						   +(1   *(product/100            ))
						   +(9   *(product/10             ))
						   +(7   *(product/1              ))
						   +(1   *(version/100            ))
						   +(1   *(version/10             ));
		      long sum=subtotal%10;
	          sum=sum*1000;
		      subtotal=(3   *(account/1000000        ))
						  +(1   *(account/100000         ))
						  +(1   *(account/10000          ))
						  +(3   *(account/1000           ))
						  +(1   *(account/100            ))
						  +(7   *(account/10             ))
						  +(1   *(account/1              ))
						  +(1   *(eversion/1             ))
						  +(1   *(product/100            ))
						  +(3   *(product/10             ))
						  +(9   *(product/1              ))
						  +(1   *(version/100            ))
						  +(1   *(version/10             ));
		      subtotal=subtotal%10;
	          sum=sum+(subtotal*100);
		      subtotal=(7   *(account/1000000        ))
						  +(1   *(account/100000         ))
						  +(1   *(account/10000          ))
						  +(7   *(account/1000           ))
						  +(3   *(account/100            ))
						  +(1   *(account/10             ))
						  +(1   *(account/1              ))
						  +(1   *(eversion/1             ))
						  +(3   *(product/100            ))
						  +(9   *(product/10             ))
						  +(1   *(product/1              ))
						  +(1   *(version/100            ))
						  +(3   *(version/10             ));

		      subtotal=subtotal%10;
	          sum=sum+(subtotal*10);
		      subtotal=(3   *(account/1000000        ))
						 +(1   *(account/100000         ))
						 +(3   *(account/10000          ))
						 +(1   *(account/1000           ))
						 +(7   *(account/100            ))
						 +(3   *(account/10             ))
						 +(9   *(account/1              ))
						 +(1   *(eversion/1             ))
						 +(1   *(product/100            ))
						 +(7   *(product/10             ))
						 +(1   *(product/1              ))
						 +(7   *(version/100            ))
						 +(9   *(version/10             ));

		      subtotal=subtotal%10;
	          sum=sum+(subtotal*1);
	 	      		
 		      return sum;
 		      
	   }

	/**
	 * Encodes a string by xoring it against a hard coded key and
	 * converting the result to hex.
	 * 
	 * @param value The value to be encoded.
	 * @return The encoded value, or the input if encoding fails.
	 */
	public static String encodeValue(String value) {
		try {
			String encoded = xorWithKey(value);
			return toHex(encoded);
		}
		catch(RuntimeException ex) {
			return value;
		}
	}

	/**
	 * Decodes a hex string produced by encodeValue by xoring it
	 * against the same hard coded key.
	 * 
	 * @param value The value to be decoded.
	 * @return The decoded value.
	 */
	public static String decodeValue(String value) {
		String decoded = hexToBytes(value);
		return xorWithKey(decoded);
	}


	/**
	 * Repeats the hardcoded key until it reaches the
	 * required length.
	 */
	private static String repeatKey(int length) {
		// One extra repeat makes the built key at least length characters long before truncation.
		// With a 5-character key and a length of 12, 12/5+1=3 repeats give 15 characters, cut to
		// 12.
		int numRepeats = length / xorKey.length() + 1;
		String key = "";
		
		for (int i=0; i < numRepeats; i++) {
			key += xorKey;
		}
		
		// Truncate the string, just in case.
		return key.substring(0, length);
	}
	
	/**
	 * Converts a hex string into a real bytestring. We do this
	 * so that non Latin/ASCII characters don't get encoded and
	 * return incorrectly.
	 * 
	 * @param hex A string containing only hex characters.
	 * @return String with each byte represented by a char.
	 */
	private static String hexToBytes(String hex) {
		char[] buf = new char[4];
		buf[0] = '0';
		buf[1] = 'x';
		// Two hex digits make one byte.
		byte[] bytes = new byte[hex.length() / 2];
		
		for (int i=0; i < bytes.length; i++) {
			buf[2] = hex.charAt(i*2);
			buf[3] = hex.charAt(i*2+1);
			// Integer.decode reads the "0x"-prefixed pair as hex, so "ff" gives 255, stored as
			// byte -1; an odd-length input drops its last digit.
			int value = Integer.decode(new String(buf)).intValue();
			bytes[i] = (byte) value;
		}
		
		return new String(bytes);
	}
	
	/**
	 * xor's a string against a hard coded key.
	 */
	private static String xorWithKey(String value) {
		int len = value.length();
		String key = repeatKey(len);
		byte[] buf = new byte[len];
		
		for (int i = 0; i < len; i++) {
			int v = value.charAt(i);
			int k = key.charAt(i);
			buf[i] = (byte) (v ^ k);
        }
		
		return new String(buf);
	}
	
	/**
	 * Converts a string into a hex string.
	 */
	private static String toHex(String value) {
		StringBuffer hex = new StringBuffer();
		int len = value.length();
		
		// Convert the string to hex.
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);
			
			// A single-digit code gets a leading zero so that hexToBytes, which reads fixed pairs,
			// stays aligned; for example 10 becomes "0a".
			if (Integer.toHexString(c).length() == 1) {
				hex.append("0");
			}
			
			hex.append(Integer.toHexString(c));
        }
		
		return hex.toString();
	}

	protected void log(String msg) {
		// Logging is disabled.
	}


	protected byte[] readResource(String serial, String filename) throws IOException, AsnException
	{
		DataInputStream readStream = null;
		InputStream is = null;

		is = this.getClass().getResourceAsStream(filename);
		
		readStream = new DataInputStream(is);
		byte sifIn[] = null;

		try
		{
			if (readStream != null )
			{
				// available() is taken as the whole resource length, and readFully then fills
				// exactly that many bytes.
				sifIn = new byte[readStream.available()];
				readStream.readFully(sifIn);
			}
		}
		catch (IOException e)
		{
			CFLogs.SERVER_LOG.error(RB.getString(this, "LicenseService.message.decode.siffile-error", String.valueOf(15)));
			// The read failure is logged and rethrown; the finally block still closes the stream
			// and ignores any error from closing.
			throw e;
		}
		finally
		{
			try 
			{
				if (readStream != null)
				{
					readStream.close();
				}
			}
			catch (IOException e)
			{}
		}     
		return sifIn;      
	}



}
