/*
 * Filters and prints debug output for the security provider, grouped into numbered categories that
 * are switched on or off by bits in a per-instance BitSet. The static initializer decodes every
 * string constant, reads the options property through a privileged action, and may print a version
 * line at class load. Each constructor either takes a caller's BitSet or parses the property into
 * a set, which the out methods consult before writing text or hex dumps to standard output. Any
 * failure while logging empties the set, so that instance stays silent afterwards.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
   /**
    * Category numbers double as BitSet indices and as indices into categoryLabels; OPTS_ALL and
    * OPTS_OFF are control values, not printable categories.
    */
   public static final int OPTS_ALL = 1;
   public static final int OPTS_OFF = 2;
   public static final int OPTS_CAT_APPLICATION = 3;
   public static final int OPTS_CAT_CONTEXT = 4;
   public static final int OPTS_CAT_CREDENTIAL = 5;
   public static final int OPTS_CAT_MARSHAL = 6;
   public static final int OPTS_CAT_MIC = 7;
   public static final int OPTS_CAT_PROVIDER = 8;
   public static final int OPTS_CAT_WRAP = 9;
   public static final int OPTS_CAT_UNMARSHAL = 10;
   public static final int OPTS_CAT_QOP = 11;
   /**
    * Sizes the BitSet for indices 0 through 11, covering every constant above.
    */
   private final int optionCount = 12;
   private BitSet enabledOptions = new BitSet(optionCount);
   /**
    * One encoder per instance, used only by the byte-array form of out.
    */
   private HexDumpEncoder hexEncoder = new HexDumpEncoder();
   private static String optionsProperty;
   /**
    * Printed just before the process exits when the matching token appears in the options
    * property.
    */
   private static String lastSpec;
   private static final String[] categoryLabels;
   private static final String[] encodedStrings;

   /**
    * If parsing fails, the message goes to standard output and the instance starts with no
    * categories enabled.
    */
   public Debug() {
      try {
         this.parseOptionsProperty();
      } catch (Exception e) {
         System.out.println(encodedStrings[38] + e.toString());
         this.enabledOptions = new BitSet(this.optionCount);
      }

   }

   public Debug(BitSet options) {
      try {
         if (options != null) {
            // The caller's BitSet is kept by reference, so later set and clear calls on this
            // instance change that same object until a reset replaces it.
            this.enabledOptions = options;
         } else {
            this.parseOptionsProperty();
         }
      } catch (Exception e) {
         System.out.println(encodedStrings[11] + e.toString());
         new BitSet(this.optionCount);
      }

   }

   /**
    * The thread name is left out when the message already contains it after its first character.
    * For example, a message starting with the thread name at index 0 still gets the name added.
    */
   public void out(int category, String message) {
      String threadName = Thread.currentThread().getName();
      if (category != OPTS_ALL && category != OPTS_OFF) {
         try {
            if (this.on(category)) {
               // categoryLabels has 12 entries, so categories 3 to 11 index it directly; an
               // out-of-range category throws, which the catch below turns into a full reset.
               System.out.println(categoryLabels[category] + " " + (message.indexOf(threadName) > 0 ? "" : threadName) + " " + message);
               System.out.flush();
            }
         } catch (Exception e) {
            System.out.println(encodedStrings[12] + e.toString());
            // Replacing the set disables every category for this instance after any logging
            // failure.
            this.enabledOptions = new BitSet(this.optionCount);
         }

      }
   }

   public void out(int category, byte[] data) {
      String threadName = Thread.currentThread().getName();
      if (category != OPTS_ALL && category != OPTS_OFF) {
         try {
            if (this.on(category)) {
               if (data == null) {
                  // A null array prints only the category label and a fixed suffix, with no thread
                  // name.
                  System.out.println(categoryLabels[category] + encodedStrings[37]);
                  System.out.flush();
               } else {
                  String dump = this.hexEncoder.encodeBuffer(data);
                  System.out.println(categoryLabels[category] + " " + threadName + " " + dump);
                  System.out.flush();
               }
            }
         } catch (Throwable e) {
            this.enabledOptions = new BitSet(this.optionCount);
         }

      }
   }

   void outWithTag(int category, byte[] data, String tag) {
      this.out(category, data);
   }

   public boolean on() {
      // Tests every bit except index 0 and OPTS_OFF, so it is true when OPTS_ALL or any single
      // category is set.
      return this.enabledOptions.get(OPTS_ALL) || this.enabledOptions.get(OPTS_CAT_APPLICATION) || this.enabledOptions.get(OPTS_CAT_CONTEXT) || this.enabledOptions.get(OPTS_CAT_CREDENTIAL) || this.enabledOptions.get(OPTS_CAT_MARSHAL) || this.enabledOptions.get(OPTS_CAT_MIC) || this.enabledOptions.get(OPTS_CAT_PROVIDER) || this.enabledOptions.get(OPTS_CAT_WRAP) || this.enabledOptions.get(OPTS_CAT_UNMARSHAL) || this.enabledOptions.get(OPTS_CAT_QOP);
   }

   public boolean on(int option) {
      // OPTS_ALL overrides per-category bits: with only bit 1 set, on(9) is still true.
      return this.enabledOptions.get(option) || this.enabledOptions.get(OPTS_ALL);
   }

   public void set(int option) {
      // Setting OPTS_OFF clears all bits by replacing the set; setting OPTS_ALL adds only bit 1
      // and leaves category bits unchanged.
      if (option == OPTS_OFF) {
         this.enabledOptions = new BitSet(this.optionCount);
      } else {
         this.enabledOptions.set(option);
      }

   }

   public void unset(int option) {
      // Unsetting OPTS_OFF does nothing, while unsetting OPTS_ALL also clears every category, not
      // just bit 1.
      if (option != OPTS_OFF) {
         if (option == OPTS_ALL) {
            this.enabledOptions = new BitSet(this.optionCount);
         } else {
            this.enabledOptions.clear(option);
         }

      }
   }

   @Override
   public String toString() {
      String result = this.getClass().getName() + "";
      // OPTS_ALL and the all-off case each give one localized string from the general resource
      // bundle instead of a category list.
      if (this.enabledOptions.get(OPTS_ALL)) {
         PropertyResource resource = PropertyResource.getGeneralInstance();
         result = result + resource.getString(encodedStrings[8]) + "";
         return result;
      } else if (!this.on()) {
         PropertyResource resource = PropertyResource.getGeneralInstance();
         result = result + resource.getString(encodedStrings[3]) + "";
         return result;
      } else {
         // Appends one fixed string per enabled category in constant order, from application
         // through QOP.
         if (this.enabledOptions.get(OPTS_CAT_APPLICATION)) {
            result = result + encodedStrings[7];
         }

         if (this.enabledOptions.get(OPTS_CAT_CONTEXT)) {
            result = result + encodedStrings[0];
         }

         if (this.enabledOptions.get(OPTS_CAT_CREDENTIAL)) {
            result = result + encodedStrings[4];
         }

         if (this.enabledOptions.get(OPTS_CAT_MARSHAL)) {
            result = result + encodedStrings[9];
         }

         if (this.enabledOptions.get(OPTS_CAT_MIC)) {
            result = result + encodedStrings[6];
         }

         if (this.enabledOptions.get(OPTS_CAT_PROVIDER)) {
            result = result + encodedStrings[2];
         }

         if (this.enabledOptions.get(OPTS_CAT_WRAP)) {
            result = result + encodedStrings[1];
         }

         if (this.enabledOptions.get(OPTS_CAT_UNMARSHAL)) {
            result = result + encodedStrings[10];
         }

         if (this.enabledOptions.get(OPTS_CAT_QOP)) {
            result = result + encodedStrings[5];
         }

         result = result + "";
         return result;
      }
   }

   /**
    * A missing property enables only the application category. Tokens are compared
    * case-insensitively, and unrecognised tokens are skipped. One token empties the set and stops;
    * another sets OPTS_ALL and stops, so any later tokens are ignored. Each remaining recognised
    * token sets one category bit, some categories accepting several spellings.
    */
   private void parseOptionsProperty() {
      if (optionsProperty == null) {
         this.enabledOptions.set(OPTS_CAT_APPLICATION);
      } else {
         StringTokenizer tokenizer = new StringTokenizer(optionsProperty, encodedStrings[23]);

         while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (!token.equalsIgnoreCase(encodedStrings[33])) {
               if (token.equalsIgnoreCase(encodedStrings[27])) {
                  this.enabledOptions.set(OPTS_ALL);
                  return;
               }

               if (!token.equalsIgnoreCase(encodedStrings[31]) && !token.equalsIgnoreCase(encodedStrings[21])) {
                  if (!token.equalsIgnoreCase(encodedStrings[18]) && !token.equalsIgnoreCase(encodedStrings[14])) {
                     if (token.equalsIgnoreCase(encodedStrings[25])) {
                        this.enabledOptions.set(OPTS_CAT_WRAP);
                     } else if (token.equalsIgnoreCase(encodedStrings[34])) {
                        this.enabledOptions.set(OPTS_CAT_MIC);
                     } else if (!token.equalsIgnoreCase(encodedStrings[35]) && !token.equalsIgnoreCase(encodedStrings[15])) {
                        if (!token.equalsIgnoreCase(encodedStrings[22]) && !token.equalsIgnoreCase(encodedStrings[16])) {
                           if (!token.equalsIgnoreCase(encodedStrings[13]) && !token.equalsIgnoreCase(encodedStrings[20]) && !token.equalsIgnoreCase(encodedStrings[28]) && !token.equalsIgnoreCase(encodedStrings[17])) {
                              if (!token.equalsIgnoreCase(encodedStrings[24]) && !token.equalsIgnoreCase(encodedStrings[26]) && !token.equalsIgnoreCase(encodedStrings[29]) && !token.equalsIgnoreCase(encodedStrings[32])) {
                                 if (token.equalsIgnoreCase(encodedStrings[19])) {
                                    this.enabledOptions.set(OPTS_CAT_QOP);
                                 } else if (token.equalsIgnoreCase(encodedStrings[30])) {
                                    // Prints lastSpec and ends the JVM with status 1 while the
                                    // options are being parsed.
                                    System.out.println(lastSpec);
                                    System.out.flush();
                                    System.exit(1);
                                 }
                              } else {
                                 this.enabledOptions.set(OPTS_CAT_CREDENTIAL);
                              }
                           } else {
                              this.enabledOptions.set(OPTS_CAT_PROVIDER);
                           }
                        } else {
                           this.enabledOptions.set(OPTS_CAT_UNMARSHAL);
                        }
                     } else {
                        this.enabledOptions.set(OPTS_CAT_MARSHAL);
                     }
                  } else {
                     this.enabledOptions.set(OPTS_CAT_CONTEXT);
                  }
               } else {
                  this.enabledOptions.set(OPTS_CAT_APPLICATION);
               }
            } else {
               // Returns before the default below, so this token leaves the instance with nothing
               // enabled.
               this.enabledOptions = new BitSet(this.optionCount);
               return;
            }
         }

         // Reached only when the loop ends normally; if no token matched, application output is
         // turned on by default.
         if (this.enabledOptions.isEmpty()) {
            this.enabledOptions.set(OPTS_CAT_APPLICATION);
         }
      }

   }

   /**
    * Falls back to a fixed default when the class cannot be loaded, has no package, or has no
    * implementation version, since the resulting exception is swallowed.
    */
   private static String getVersionOf(String className) {
      String version = encodedStrings[36];

      try {
         String implementationVersion = Class.forName(className).getPackage().getImplementationVersion();
         int index = implementationVersion.indexOf("");
         version = implementationVersion.substring(index + 1);
      } catch (Exception e) {
         ;
      }

      return version;
   }

   // First step of decoding a string constant: single characters get an extra XOR.
   private static char[] xorToChars(String encoded) {
      char[] chars = encoded.toCharArray();
      // For a one-character input the total XOR is 0x71 combined with key 32 at position 0, giving
      // 0x51.
      if (chars.length < 2 && chars.length != 0) {
         chars[0] = (char)(chars[0] ^ 0x71);
      }
      return chars;
   }

   // Second step of decoding a string constant: XOR with a repeating five-value key.
   private static String xorToString(char[] chars) {
      int length = chars.length;
      int index = 0;
      while(index < length) {
         int key;
         // The key repeats by position modulo 5; for example, index 7 falls in case 2 and uses
         // 102.
         switch(index % 5) {
         case 0:
            key = 32;
            break;
         case 1:
            key = 36;
            break;
         case 2:
            key = 102;
            break;
         case 3:
            key = 46;
            break;
         default:
            key = 113;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
         index++;
      }
      // Interning makes equal decoded constants share one String instance.
      return (new String(chars)).intern();
   }

   static {
      // Fills both tables before any constructor runs, because class initialization completes
      // first; parseOptionsProperty, toString and out all index these arrays.
      String[] strings = new String[39];
      for(int i = 0; i < strings.length; i++) {
         strings[i] = xorToString(xorToChars(""));
      }
      encodedStrings = strings;

      String[] labels = new String[12];
      for(int i = 0; i < labels.length; i++) {
         labels[i] = xorToString(xorToChars(""));
      }
      categoryLabels = labels;

      try {
         // A failure while reading the property is reported on standard error and treated as an
         // absent property, which later means application output only.
         optionsProperty = AccessController.doPrivileged(new DebugPropertyAction());
      } catch (Exception e) {
         System.err.println(xorToString(xorToChars("")) + e.toString());
         optionsProperty = null;
      }

      lastSpec = xorToString(xorToChars(""));
      String versionOption = xorToString(xorToChars(""));
      // equalsIgnoreCase returns false for a null property, so the version line is printed only
      // when the property exactly matches that option.
      if (versionOption.equalsIgnoreCase(optionsProperty)) {
         PrintStream out = System.out;
         StringBuilder builder = new StringBuilder();
         builder = builder.append(xorToString(xorToChars("")));
         out.println(builder.append(getVersionOf(xorToString(xorToChars("")))).toString());
      }
   }
}
