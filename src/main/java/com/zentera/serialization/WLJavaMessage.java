/*
 * Wraps a Java-serialized byte payload: construction deserializes the bytes into internalObject
 * with ObjectInputStream, and on failure either records the error in initializationError or throws
 * WLJavaException, depending on the error type and a system property. generateSetCode turns the
 * raw bytes into WebLOAD script that re-sends them, either inline as hex strings or, above a
 * configurable size, through a dump file, together with the set code that getSetCode derives by
 * walking the deserialized object with WLJavaSetCodeGenerator. toByteArray and toBase64
 * re-serialize internalObject, so they reflect its current state rather than the original input.
 * The static main, main3 and main9 methods run these paths on literal data and print the results.
 */
package com.zentera.serialization;

import com.zentera.plugin.BaseMessage;
import com.zentera.plugin.ObjectExplorer;
import com.zentera.plugin.PluginUtils;
import com.zentera.plugin.SetCodeGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the main serialization plugin class, it is used to deserialize java objects to a Java structure. 
 * This Java structure is later analyzed to create a WL class and set with the appropriate values.
 *
 */
public class WLJavaMessage extends BaseMessage {

    //number of input bytes written per line of the generated hex string
    public static int WRAP_SIZE = 400;

    private static Logger logger = Logger.getLogger(WLJavaMessage.class.getName());
    
    /**
     * Deserializes at once. A StreamCorruptedException surfaces here as WLJavaException, while
     * other read failures leave internalObject null with initializationError set, unless
     * throw_init_error is true.
     */
    public WLJavaMessage(byte[] buffer) {
        super(buffer);
        internalObject = createInternalObject();
    }
    
    /**
     * Deserializes whatever input BaseMessage holds after taking the string, with the same failure
     * rules as the byte constructor.
     */
    public WLJavaMessage(String data) {
        super(data);
        internalObject = createInternalObject();
    }

    /**
     * Builds a message that carries only a failure, so getSetCode can emit the error comment
     * instead of set code; no deserialization is attempted.
     */
    public WLJavaMessage(Throwable t) {
        super("");
        this.initializationError = t;
    }

    /**
     * This static method creates an instance of this class using the data that is passed to it in base64 format
     * @param base64string - the base64 representation of the java object
     * @return WLJavaMessage - deserialized representation of the given object
     */
    public static WLJavaMessage fromBase64(String base64string) {
        try{
            // Any failure lands in the catch below: IllegalArgumentException for malformed base64,
            // and the WLJavaException that a corrupted stream throws from the constructor.
            byte[] decoded = Base64.getDecoder().decode(base64string.getBytes(StandardCharsets.UTF_8));
            return new WLJavaMessage(decoded);
        }catch (Exception e) {
            logger.log(Level.WARNING, "Exception reading object - " + e.getMessage(), e);
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case. Otherwise the caller gets a message that carries the error instead of an
            // exception.
            if (Boolean.getBoolean("com.zentera.serialization.wljavamessage.throw_init_error"))
                throw new WLJavaException("Exception reading object - " + e.getMessage(), e);
            return new WLJavaMessage(e);
        }
    }
    
    /**
     * This method returns the object as base64 string
     * 
     * 
     * @throws WLJavaException - see {@link WLJavaException}
     * @return - base64 representation of the object
     */
    public String toBase64(){
        // Encodes the output of toByteArray, so an IOException while writing reaches the caller as
        // WLJavaException.
        return Base64.getEncoder().encodeToString(toByteArray());
    }
    
    @Override
    protected Object createInternalObject() {        
        try
        {
            // The guard skips building the hex dump when FINE is off. Arrays.copyOf always yields
            // exactly 100 bytes, truncating longer input and padding shorter input with zeros, so
            // a 10-byte payload logs 90 trailing zero bytes.
            if(logger.isLoggable(Level.FINE)){
                logger.fine("first 100 bytes out of " + input.length + " :" + PluginUtils.byteArrayToHexString(Arrays.copyOf(input, 100)));
            }
            InputStream in = new ByteArrayInputStream(input);
            // The ObjectInputStream constructor reads and checks the stream header, which is where
            // non-Java data usually fails with StreamCorruptedException.
            ObjectInputStream ois = new ObjectInputStream(in);
            // Only the first object in the stream is read; any bytes after it are ignored.
            Object object = ois.readObject();                
            ois.close();
            logger.fine("Create object:"+ object);                
            return object;
        }catch(StreamCorruptedException sce){
            // StreamCorruptedException is a subclass of IOException, so this catch must stay
            // before the IOException one. Unlike the other cases it always throws and leaves
            // initializationError unset.
            logger.log(Level.WARNING, "CorruptedException, this is probably not a Java stream", sce);
            throw new WLJavaException("CorruptedException, this is probably not a Java stream" + sce, sce);				
        }catch (IOException e) {
            logger.log(Level.WARNING, "IO Exception reading object. ", e);
            // Records the error so getSetCode can report it, then falls through to return null
            // unless throw_init_error is set.
            this.initializationError = e;
            if (Boolean.getBoolean("com.zentera.serialization.wljavamessage.throw_init_error"))
                throw new WLJavaException("IO Exception reading object. " + e, e);
        } catch (ClassNotFoundException e) {
            logger.log(Level.WARNING, "Exception reading object - missing class " + e.getMessage(), e);
            this.initializationError = e;
            if (Boolean.getBoolean("com.zentera.serialization.wljavamessage.throw_init_error"))
                throw new WLJavaException("Exception reading object - missing class " + e.getMessage(), e);
        }
        // Reached only after a handled IOException or ClassNotFoundException, so internalObject
        // becomes null.
        return null;
    }

    @Override
    public byte[] toByteArray()
    {
        try {
            // Each call starts a new stream, so the result is a complete stream with its own
            // header. A null internalObject is written as a null reference rather than failing.
            ByteArrayOutputStream out = new ByteArrayOutputStream();		
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(this.internalObject);
            return out.toByteArray();
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "IO Exception writing object", ioe);
            throw new WLJavaException("IO Exception writing object", ioe);
            
        }        
    }

    /**
     * This method generates the WebLOAD set code for the object. See {@link com.zentera.plugin.IMessage#generateSetCode()} for details.
     */
    @Override
    public String generateSetCode() {	

        StringBuilder sb = new StringBuilder();
        
        //handle long messages
        long maxLengthInAgenda = 0;//no limit
        // A missing, empty or unparseable max_agenda_length keeps the limit at 0, which disables
        // file dumping; the size check compares it with the raw input length.
        String maxLengthInAgendaStr = System.getProperty("com.zentera.serialization.wljavamessage.max_agenda_length");
        if (maxLengthInAgendaStr != null && !maxLengthInAgendaStr.isEmpty()){
            try{
                maxLengthInAgenda = Long.parseLong(maxLengthInAgendaStr);
            }catch (NumberFormatException nfe){
                logger.warning("Error parsing com.zentera.serialization.wljavamessage.max_agenda_length");
            }
        }
        
        String dump_folder = System.getProperty("com.zentera.serialization.wljavamessage.folder_location");
        boolean writeToFile = false;
        /*******************************************************************************
         * Handle messages with max size that is defined as system properties
         *******************************************************************************/
        if (maxLengthInAgenda !=0 && input.length >= maxLengthInAgenda)
        {
            // Example: with a limit of 1000 and a 1500-byte input, the data is dumped to a file
            // only when folder_location is set. Without that property the warning is logged and
            // the bytes are inlined as usual.
            if (dump_folder == null){
                logger.warning("com.zentera.serialization.wljavamessage.max_agenda_length reached but com.zentera.serialization.wljavamessage.folder_location not specified, ignoring."); 
            } else 
                writeToFile = true;
        }
            
        
        if (!writeToFile){
            /*******************************************************************************
             * If not dumping to file, convert to a string of bytes and return it
             *******************************************************************************/
            sb.append("wlHttp.EncodeRequestBinaryData = true;\n");
            sb.append("wlTemporary = ");

            int len = input.length;
            // Each quoted piece holds the hex of up to WRAP_SIZE input bytes, and the pieces are
            // joined with + across lines. For a 900-byte input, from takes 0, 400 and 800, and the
            // loop stops at 800 because 1200 >= 900, giving three pieces. For exactly 800 bytes it
            // stops at 400, giving two. At least one piece is always written.
            for (int from=0;;from+=WRAP_SIZE){
                sb.append("\"" + PluginUtils.byteArrayToHexString(input,from,from+WRAP_SIZE) + "\"");

                if (from + WRAP_SIZE >= len) {
                    sb.append(";\n");
                    break;
                }

                sb.append(" +\n\t");

            }
            sb.append("PluginSetRequestData(wlTemporary)\n");
            // If deserialization failed, getSetCode returns a comment instead of code, so the
            // script still carries the raw bytes.
            sb.append(getSetCode());
        } else {

            try {
                File dumpFolder = new File(dump_folder);
                dumpFolder.mkdirs();
                // The name depends only on sessionId and messageId, so a repeated pair overwrites
                // the earlier dump and its .txt file.
                String baseName ="java_"+ sessionId +"_"+messageId+".dat";
                File dumpFile = new File(new File(dump_folder), baseName);
                try (FileOutputStream fos = new FileOutputStream(dumpFile)) {
                    fos.write(input);
                }
                String strFileName ="\""+  PluginUtils.formatValueForPringting(dumpFile.getAbsolutePath()) +"\"";
                sb.append("wlHttp.EncodeRequestBinaryData = true;\n");
                // In the file form the set code is not placed in the returned script; it is
                // written to a companion .txt file beside the .dat file.
                File codeFile = new File(new File(dump_folder), baseName+".txt");
                try (FileWriter fw = new FileWriter(codeFile)) {
                    fw.append(getSetCode());
                }
                // The script refers to the dump by absolute path, so it expects that file to exist
                // where the script runs.
                sb.append("PluginSetDataFile("+strFileName+");\n");
            } catch (Exception e){
                logger.log(Level.SEVERE, "Exception dumping message", e);
                // A failure at any step leaves a comment in the script, possibly after the
                // EncodeRequestBinaryData line, and no PluginSetDataFile call.
                sb.append("//ERROR CREATING FILE: " + e.getLocalizedMessage());
            }
        }
        // Both branches end by copying the request data into wlHttp.Data, even after a file error.
        sb.append("wlHttp.Data[\"Value\"] = PluginGetRequestData();\n");
        return sb.toString();	
    }
    
    /**
     * Returns the WebLOAD set code for the deserialized object, or a comment describing why it is not available.
     */
    public String getSetCode() {
        if (initialized()){
            // A fresh generator per call, because it collects the code produced while
            // ObjectExplorer walks the object graph; WLJavaSetCodeGenerator chooses the statement
            // form for each value.
            SetCodeGenerator setCodeGenerator = new WLJavaSetCodeGenerator();
            ObjectExplorer.exploreObject(getObject(), setCodeGenerator);
            return setCodeGenerator.getSetCode();
        } else {
            if (initializationError != null) {
                // Both fallbacks are script comments followed by a blank line, so they can be
                // appended wherever set code would go.
                return "//Could not deserialize Java Object: "+ initializationError.toString()+"\n\n";
            } else {
                return "//Java Object not initialized\n\n";
            }
        }
        
    }
    
    public boolean isException(){
        // False when deserialization failed, because instanceof is false for null.
        return internalObject instanceof Throwable;
    }
    
    /**
     * Builds a message from a percent-escaped string literal through the String constructor and
     * prints the value that getObjectValue returns for a path, printing the stack trace of either
     * checked exception.
     */
    public static void main9(String[] args){
           
                String wlTemporary = "%ac%ed%00%05sr%00%11java.util.HashMap%05%07%da%c1%c3%16`%d1%03%00%02F%00%0aloadFactorI%00%09thresholdxp?@%00%00%00%00%00%0cw%08%00%00%00%10%00%00%00%02t%00%04Testt%00%02Met%00%05Test2t%00%03Me4x";
                WLJavaMessage msg = new WLJavaMessage(wlTemporary); 
                
                
                try {
                    System.out.println(msg.getObjectValue("HashMap{Test}"));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                
                
        
        }
    
    /**
     * Runs the full cycle twice. First it builds a message from a string literal and prints its
     * structure, set code and base64. Then it builds one from a base64 literal through fromBase64
     * and prints the same outputs plus isException and the object. Finally it edits several paths
     * with setValue and prints the structure and base64 again.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException, Exception, ParseException{
        String wlTemporary = "%ac%ed%00%05sr%00%11java.util.HashMap%05%07%da%c1%c3%16`%d1%03%00%02F%00%0aloadFactorI%00%09thresholdxp?@%00%00%00%00%00%0cw%08%00%00%00%10%00%00%00%02t%00%04Testt%00%02Met%00%05Test2t%00%03Me4x";
        WLJavaMessage msg = new WLJavaMessage(wlTemporary); 
        System.out.println(msg.getMessageStrcutre());
        System.out.println(msg.generateSetCode());
        System.out.println(msg.toBase64());
        
        String base64="rO0ABXNyACJjb20ubnRzdC5yYWRwbHVzLmNvbW1vbi5SZXN1bHREYXRh45oCFk9RDEECAAlJAAZzdGF0dXNaAAx3YXNDb250aW51ZWRMAA5hZGRpdGlvbmFsRGF0YXQAEkxqYXZhL2xhbmcvU3RyaW5nO0wADWNvbXBvbmVudExpc3R0ABJMamF2YS91dGlsL1ZlY3RvcjtMAARkYXRhdAASTGphdmEvbGFuZy9PYmplY3Q7TAAOZm9jdXNDb21wb25lbnR0AC1MY29tL250c3QvcmFkcGx1cy9jb21tb24vQ29tcG9uZW50RGVmaW5pdGlvbjtMAAdtZXNzYWdlcQB+AAFMAA9zZXJ2ZXJFdmVudERhdGFxAH4AAUwACnNlcnZlclRhZ3N0ABNMamF2YS91dGlsL0hhc2hNYXA7eHAAAAAAAHBzcgAQamF2YS51dGlsLlZlY3RvctmXfVuAO68BAwADSQARY2FwYWNpdHlJbmNyZW1lbnRJAAxlbGVtZW50Q291bnRbAAtlbGVtZW50RGF0YXQAE1tMamF2YS9sYW5nL09iamVjdDt4cAAAAAAAAAABdXIAE1tMamF2YS5sYW5nLk9iamVjdDuQzlifEHMpbAIAAHhwAAAACnNyACtjb20ubnRzdC5yYWRwbHVzLmNvbW1vbi5UZXh0RmllbGREZWZpbml0aW9uwz6Bwz1z+DQCAAB4cgArY29tLm50c3QucmFkcGx1cy5jb21tb24uQ29tcG9uZW50RGVmaW5pdGlvbqOIeaujc2ilAwAEWgAWaWdub3JlU2F2ZUN1cnJlbnRWYWx1ZVoADmlzTW9kaWZpZWRUZW1wWgAPaXNNb2RpZmllZFRlbXAyTAANZ2xvYmFsQ29udGV4dHQAJ0xjb20vbnRzdC9yYWRwbHVzL2NvbW1vbi9HbG9iYWxDb250ZXh0O3hwdzcAAAAzMD0xfDE9VFhUNTEwMDN+MDEwMjAyMyxDV1NUQUJMRSxJTlR8Mz18ND18MTg9MXwyMz0weHBwcHBwcHBwcHhwcHB0ACVFUlJPUjowfFBUUjo1MjI4OlBTQVZQTTE1fjY0ODE0LDM1NjYzc3IAEWphdmEudXRpbC5IYXNoTWFwBQfawcMWYNEDAAJGAApsb2FkRmFjdG9ySQAJdGhyZXNob2xkeHA/QAAAAAAADHcIAAAAEAAAAAJ0AAVFUlJPUnQAATB0AANQVFJ0ABk1MjI4OlBTQVZQTTE1fjY0ODE0LDM1NjYzeA==";
        WLJavaMessage test64 = WLJavaMessage.fromBase64(base64);
        System.out.println(test64.getMessageStrcutre());
        System.out.println(test64.generateSetCode());
        System.out.println(test64.isException());
        System.out.println(test64.getObject().toString());
        test64.getObjectValue("String");
        test64.setValue("String","adfadsf");
        test64.setValue("asdf","MY Activities YSB");
        test64.setValue("Object[][1].fields(4).value","MY Activities YSB");
        System.out.println(test64.getMessageStrcutre());
        System.out.println(test64.toBase64());
    }

    /**
     * Serializes a one-entry HashMap with ObjectOutputStream and prints the resulting bytes as
     * hex, the same form that generateSetCode embeds inline.
     */
    public static void main3(String[] args) throws IOException{
        
        Map<String,String> m = new HashMap<String,String>();
        m.put("test", "me");
        ByteArrayOutputStream out = new ByteArrayOutputStream();		
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(m);
        byte[] byteArray = out.toByteArray();
        System.out.print(PluginUtils.byteArrayToHexString(byteArray));
    }
    
}
