/**
 * Provides integer trigonometry on a 256-step circle, plus wrappers that read from the byte source
 * held in SaveData's static fields. initTable must run before any sin or cos call. It opens
 * resource 6144, reads 64 shorts, shifts each left by 4, fills the other quarters by mirroring and
 * negation, then drops the source. The sine functions mask the angle with 0xFF, so any int wraps,
 * and cos adds a quarter turn of 64. hypot estimates (1007*max + 441*min + 512) >> 10, e.g. 3 and
 * 4 give 5863 >> 10 = 5. sign returns 1 for zero or positive input and -1 for negative input.
 */
public final class TrigMath {

    public static int hypot(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        if (dx < dy) {
            int tmp = dx;
            dx = dy;
            dy = tmp;
        }

        int alpha = 1007;
        int beta = 441;
        int result = alpha * dx + beta * dy;
        return result + 512 >> 10;
    }

    public static int sign(int x) {
        return -((x >>> 31 << 1) - 1);
    }

    public static void clearSprites(Sprite[] sprites){

        if (sprites == null) {
            return;
        }
        for(int x=0;x <sprites.length; x++){
            sprites[x]= null;
        }
    }

     private static short[] sineTable;

    // opens the given resource as the data source and rewinds it
    public static void openResource(int index) {
        SaveData.data = ResourceLoader.loadResource(index);
        SaveData.position = 0;
    }

    // reads one byte of data
    public static byte nextByte() {
        return SaveData.readByte();
    }

    // reads a short
    public static short nextShort() {
        return SaveData.readShort();
    }

    // reads an int
    public static int nextInt() {
        return SaveData.readInt();
    }

    // releases the source
    public static void releaseSource() {
        SaveData.data = null;
    }

    public static void initTable() {    
        sineTable = new short[256];
              
        openResource(6144);
                
        for (int i = 0; i < 64; ++i) {
            short value = SaveData.readShort();
            sineTable[i] = (short) (value << 4);
            sineTable[i+128] = (short) -(value << 4);
        }
                
        for (int i = 0; i < 64; ++i) {
            sineTable[i+64] = sineTable[64-i-1];
            sineTable[i+192] = (short) -sineTable[64-i-1];
        }
        
        releaseSource();
    }

    public static int sin(int i) {
        // sineTable stores 12-bit fixed point values
        return (sineTable[i & 0xFF] * 100) / 100;
    }
    
    public static int sinRaw(int i) {
        // sineTable stores 12-bit fixed point values
        return (sineTable[i & 0xFF]);
    }

    public static int cos(int i) {
        return sin(i + 64);
    }   
    
    public static int cosRaw(int i) {
        return sinRaw(i + 64);
    }
    
    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }



    public static int intAbs(int n) {
        return Math.abs(n);
    }

    public static  float floatAbs(float n) {
        return Math.abs(n);
    }
}
