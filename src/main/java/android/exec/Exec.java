/*
 * Declares native methods backed by the StellarAndroidRecovery library, which the static
 * initialiser loads before any of them can be called; none has a Java body, so all their behaviour
 * lives in native code.
 */
package android.exec;

public class Exec  {
    static {
        System.loadLibrary("StellarAndroidRecovery");
    }
    
    public native int getProgress();
    public native int getSectorNum();
    
    public native int PHOTO(long nsize,int recoveryMode,String aval);
    
    public native void STOP();
    public native void setStopscanning(boolean val);
        
    public native void Preview(int nSelFile);
    public native void SinglePreview(int nSelFile);
    public native void SAVE(int nSelFile);
    public native void SingleSAVE(int nSelFile);
    
    public native void SMS();
    public native void SMSSTOP();
    
    public native void DeleteLink();
    
    public native void Contact();
}
