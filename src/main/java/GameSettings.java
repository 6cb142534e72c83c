/*
 * Reads a settings resource of numbered, comma-separated lines into a table keyed by each line's
 * leading number, copies selected fields into static flags and integers, then drops the table.
 * loadSettings parses the lines and calls applySettings, which reads fields through hasSetting,
 * lookupInt and lookupString; all three go through lookupString's one-line cache. The statics hold
 * their values only after loadSettings returns true, and after a successful load any lookup
 * returns false, -999 or null because settings is set back to null.
 */
import java.io.InputStream;
import java.util.Hashtable;

final class GameSettings
{
    /**
     * Full text of the last line fetched and its id, so further fields of the same id are read
     * without another table lookup; -1 means no line is cached.
     */
    static String cachedLine = null;
    static int cachedId = -1;
    /**
     * Each flag below is true when a line with its id is present, and each int holds a later field
     * of that line or -999.
     */
    static boolean configFlag1;
    static boolean configFlag11;
    static int configInt11;
    static boolean configFlag12;
    static boolean configFlag13;
    static boolean configFlag21;
    static int configInt21;
    static int configInt21Second;
    static boolean configFlag41;
    static int configInt41Index1;
    static int configInt41Index2;
    static int configInt41Index3;
    static int configInt41Index4;
    static int configInt41Index5;
    static int configInt41Index6;
    static int configInt41Index7;
    static int configInt41Index8;
    static int configInt41Index9;
    static int configInt41Index10;
    static int configInt41Index11;
    static int configInt41Index12;
    static int configInt41Index13;
    static int configInt41Index14;
    static int configInt41Index15;
    static int configInt41Index16;
    static int configInt41Index17;
    static boolean configFlag61;
    static boolean configFlag63;
    static boolean configFlag74;
    static int configInt74Index1;
    static boolean configFlag76;
    static boolean configFlag79;
    static boolean configFlag80;
    static boolean configFlag263;
    static boolean configFlag85;
    static boolean starKeyEnabled;
    static String configString200;
    static boolean configModeA;
    static boolean configModeB;
    static boolean configFlag222;
    static boolean configFlag208;
    static boolean configFlag86;
    static boolean configFlag258;
    static boolean configFlag259;
    static boolean configFlag262;
    static boolean configFlag221;
    static Hashtable settings = null;
    static boolean manualAnchors;
    static boolean sideMargin;
    static boolean softKeyBar;

    /**
     * Field 0 is the text before the first comma, which is the id itself, so hasSetting(id, 0) is
     * true whenever a line for id exists; e.g. line "41, 3, 7" gives field 0 "41", field 1 "3" and
     * field 2 "7".
     */
    private static boolean hasSetting(int id, int index)
    {
        if(settings == null)
            return false;
        String line = lookupString(id, index);
        if(line != null)
        {
            if(line.equals(""))
                return false;
            else
                return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns -999 for an absent line, a missing field or an empty one; text that is not a number
     * throws NumberFormatException, which reaches the catch in loadSettings and makes the load
     * fail.
     */
    private static int lookupInt(int id, int index)
    {
        if(settings == null)
            return -999;
        String line = lookupString(id, index);
        if(line != null)
        {
            if(line.equals(""))
                return -999;
            else
                return Integer.valueOf(line);
        } else
        {
            return -999;
        }
    }

    private static String lookupString(int id, int index)
    {
        if(settings == null)
            return null;
        // The cache is replaced only when another id is asked for; a missing id clears it so the
        // next call looks in the table again.
        if(cachedId != id)
        {
            cachedLine = (String)settings.get(new Integer(id));
            if(cachedLine == null)
            {
                cachedId = -1;
                return null;
            }
            cachedId = id;
        }
        int off = -1;
        // Skips index commas (character code 44); if the line has fewer, the field does not exist
        // and null is returned.
        for(int t = 0; t < index; t++)
        {
            off = cachedLine.indexOf(44, off + 1);
            if(off == -1)
                return null;
        }

        // The last field runs to the end of the line; trim drops spaces and a trailing carriage
        // return around each value.
        int end = cachedLine.indexOf(44, off + 1);
        if(end == -1)
            return cachedLine.substring(off + 1).trim();
        else
            return cachedLine.substring(off + 1, end).trim();
    }

    private static void applySettings()
    {
        configFlag1 = hasSetting(1, 0);
        boolean saravia_taunt = hasSetting(2, 0);
        int saravia_music_index = lookupInt(2, 1);
        boolean player_gets_serpents = hasSetting(3, 0);
        configFlag11 = hasSetting(11, 0);
        configInt11 = lookupInt(11, 1);
        configFlag12 = hasSetting(12, 0);
        configFlag13 = hasSetting(13, 0);
        configFlag21 = hasSetting(21, 0);
        configInt21 = lookupInt(21, 1);
        configInt21Second = lookupInt(21, 2);
        boolean poisonOnHarp = hasSetting(22, 0);
        boolean mandragores_drop_vials = hasSetting(23, 0);
        int mendragore_drop_index = lookupInt(23, 1);
        configFlag41 = hasSetting(41, 0);
        configInt41Index1 = lookupInt(41, 1);
        configInt41Index2 = lookupInt(41, 2);
        configInt41Index3 = lookupInt(41, 3);
        configInt41Index4 = lookupInt(41, 4);
        configInt41Index5 = lookupInt(41, 5);
        configInt41Index6 = lookupInt(41, 6);
        configInt41Index7 = lookupInt(41, 7);
        configInt41Index8 = lookupInt(41, 8);
        configInt41Index9 = lookupInt(41, 9);
        configInt41Index10 = lookupInt(41, 10);
        configInt41Index11 = lookupInt(41, 11);
        configInt41Index12 = lookupInt(41, 12);
        configInt41Index13 = lookupInt(41, 13);
        configInt41Index14 = lookupInt(41, 14);
        configInt41Index15 = lookupInt(41, 15);
        configInt41Index16 = lookupInt(41, 16);
        configInt41Index17 = lookupInt(41, 17);
        boolean use_oil_for_fire = hasSetting(42, 0);
        boolean allow_spend_coins = hasSetting(43, 0);
        boolean enable_mog_simon_swap = hasSetting(60, 0);
        configFlag61 = hasSetting(61, 0);
        int snd61 = lookupInt(61, 1);
        configFlag63 = hasSetting(63, 0);
        int snd63 = lookupInt(63, 1);
        boolean leave_level_handled = hasSetting(65, 0);
        int dead_restart_text = lookupInt(65, 1);
        int level_restart_text = lookupInt(65, 2);
        boolean leave_level_credits = hasSetting(68, 0);
        int boss_music = lookupInt(68, 1);
        int floor_tileset = lookupInt(68, 2);
        int wall_tileset = lookupInt(68, 3);
        int entrance_area = lookupInt(68, 4);
        boolean leave_level = hasSetting(73, 0);
        configFlag74 = hasSetting(74, 0);
        configInt74Index1 = lookupInt(74, 1);
        configFlag76 = hasSetting(76, 0);
        boolean simon_handles_ladders = hasSetting(77, 0);
        boolean volume_fix = hasSetting(78, 0);
        configFlag79 = hasSetting(79, 0);
        configFlag80 = hasSetting(80, 0);
        boolean level_heat = hasSetting(81, 0);
        boolean debug_show_exit_number = hasSetting(82, 0);
        boolean gate_enemies = hasSetting(83, 0);
        configFlag263 = hasSetting(263, 0);
        configFlag85 = hasSetting(85, 0);
        int laat_alucard_kills_all = lookupInt(101, 1);
        boolean italian_credits = hasSetting(102, 0);
        boolean show_debug_menu = hasSetting(103, 0);
        int notes_on_debug_menu = lookupInt(103, 1);
        configFlag208 = hasSetting(208, 0);
        configFlag86 = hasSetting(86, 0);
        configFlag258 = hasSetting(258, 0);
        configFlag259 = hasSetting(259, 0);
        boolean mh_underwater = hasSetting(260, 0);
        boolean mh_slomo = hasSetting(261, 0);
        configFlag262 = hasSetting(262, 0);
        configFlag221 = hasSetting(221, 0);
        boolean dumb_aggro_enemy_pathing_flying = hasSetting(111, 0);
        boolean dumb_aggro_enemy_pathing_ground = hasSetting(112, 0);
        boolean aggro_always_on_enemies = hasSetting(113, 0);
        boolean shouldPlayMenuAmbience = hasSetting(114, 0);
        boolean use_leaf_heart_fix = hasSetting(115, 0);
        // lookupString leaves cachedLine holding the whole line for id 200, so the "star_key"
        // search below covers every field of that line, not only field 0.
        configString200 = lookupString(200, 0);
        if(configString200 != null)
            cachedLine.indexOf("no_double_touch");
        if(configString200 != null && cachedLine.indexOf("star_key") >= 0)
            starKeyEnabled = true;
        boolean medusa_head_center_screen = hasSetting(214, 0);
        configFlag222 = hasSetting(222, 0);
        boolean disable_human_levels = hasSetting(131, 0);
        configModeA = lookupInt(131, 1) == 1;
        configModeB = lookupInt(131, 1) == 2;
        
        int snd146 = lookupInt(131, 1);
    }

    static boolean loadSettings()
    {
        String fname = "/Boxal.inf";
        InputStream stream;
        try
        {
            // fname.getClass() is String.class, and the leading slash makes the name resolve from
            // the root of the application's resources.
            if((stream = fname.getClass().getResourceAsStream(fname)) == null)
            {
                System.out.println("no stream");
                return false;
            }
        }
        catch(Exception ex)
        {
            System.out.println(ex.toString());
            return false;
        }
        try
        {
            StringBuffer buf = new StringBuffer();
            // A new table replaces any earlier one; for a repeated id only its last line is kept.
            settings = new Hashtable();
            int i;
            while((i = stream.read()) != -1)
            {
                char c;
                // Each byte becomes one char, so only single-byte text survives intact; text after
                // the last newline is never stored.
                if((c = (char)i) == '\n')
                {
                    String line;
                    int commaIndex;
                    // The id is the text before the first comma; with no comma it is every
                    // character but the last.
                    if((commaIndex = (line = buf.toString()).indexOf(44)) == -1)
                        commaIndex = line.length() - 1;
                    // A non-numeric id throws and fails the whole load.
                    int id = Integer.parseInt(line.substring(0, commaIndex));
                    settings.put(new Integer(id), line);
                    buf.delete(0, buf.length());
                    continue;
                }
                buf.append(c);
            }
            stream.close();
            // applySettings must run before settings is nulled, because without the table every
            // lookup returns its default.
            applySettings();
            // Dropping the table frees the parsed lines; only the copied statics remain.
            settings = null;
        }
        catch(Exception ex)
        {
            System.out.println(ex.toString());
            // Closing is attempted quietly so the error already printed is the one reported.
            try { stream.close(); } catch(Exception closeError) { }
            return false;
        }
        return true;
    }
}
