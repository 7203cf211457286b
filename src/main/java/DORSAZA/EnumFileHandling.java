package DORSAZA;

// File Header formats
/** @brief Fixed Header format
 *
 * This namespace contains definitions about File Header formats and
 * processing.
 */
public class EnumFileHandling
{
    /** Value of the Schema field if NO Schema is used. */
    public static String CFINO_SCHEMA_STRING= "_NOSCHEMA_";

    /**Identifier of Header Format: Fixed Header*/
    public static long XFCFI_HEADER_FORMAT_EEF = 0L;

    /**Identifier of Header Format: No header, HDR field and content length must not be written*/
    public static long XFCFI_HEADER_FORMAT_HDR = 1L;

    /**Identifier of Header Format: No header, Stop DBL field must be written at the end of the file,
    or start and stop DBL field could be written at the beginning and at the end of the file*/
    public static long XFCFI_HEADER_FORMAT_DBL = 2L;

    /**Identifier of Header Format: No header, no HDR field and no content length, even when present*/
    public static long XFCFI_HEADER_FORMAT_NONE = 3L;

    /**Identifier of Header Format: No header, additional files*/
    public static long XFCFI_HEADER_FORMAT_EOF = 4L;


    /*********************
    / Satellite list */

    /** The Satellite ID is not defined. */
    public static long XFCFI_SAT_DEFAULT= 0L;

    /** The Satellite ID is not defined. */
    public static long XFCFI_SAT_DEFAULT1= 1L ;

    /** The Satellite ID is not defined. */
    public static long XFCFI_SAT_DEFAULT2= 2L ;

    /** The Satellite ID is not defined. */
    public static long XFCFI_SAT_DEFAULT3= 3L ;

    /** The Satellite ID is not defined. */
    public static long XFCFI_SAT_DEFAULT4= 4L ;

    /** The Satellite ID is not defined. */
    public static long XFCFI_SAT_DEFAULT5= 5L ;

    /** The Satellite ID is not defined. */
    public static long XFCFI_SAT_DEFAULT6= 6L;

    /** The Satellite ID is not defined. */
    public static long XFCFI_SAT_DEFAULT7= 7L ;

    /** The Satellite ID is not defined. */
    public static long XFCFI_SAT_DEFAULT8= 8L ;

    /** The Satellite ID is not defined. */
    public static long XFCFI_SAT_DEFAULT9= 9L ;

    /** Satellite ID: ERS-1 */
    public static long XFCFI_SAT_ERS1=11L ;

    /** Satellite ID: ERS-2 */
    public static long XFCFI_SAT_ERS2=12L ;

    /** Satellite ID: Envisat */
    public static long  XFCFI_SAT_ENVISAT=21L;

    /** Satellite ID: Metop-1 */
    public static long XFCFI_SAT_METOP1=31L ;

    /** Satellite ID: Metop-2 */
    public static long XFCFI_SAT_METOP2=32L ;

    /** Satellite ID: Metop-3 */
    public static long XFCFI_SAT_METOP3=33L ;

    /** Satellite ID: CryoSat */
    public static long XFCFI_SAT_CRYOSAT=41L ;

    /** Satellite ID: ADM */
    public static long XFCFI_SAT_ADM=51L ;

    /** Satellite ID: GOCE */
    public static long XFCFI_SAT_GOCE=61L ;

    /** Satellite ID: SMOS */
    public static long XFCFI_SAT_SMOS=71L ;

    /** Satellite ID: TerraSAR-X */
    public static long XFCFI_SAT_TERRASAR=81L ;

    /** Satellite ID: EarthCARE */
    public static long XFCFI_SAT_EARTHCARE=91L ;

    /** Satellite ID: Swarm */
    public static long XFCFI_SAT_SWARM_A=101L ;
    /**Satellite ID: Swarm */
    public static long XFCFI_SAT_SWARM_B=102L ;
    /**Satellite ID: Swarm */
    public static long XFCFI_SAT_SWARM_C=103L ;

    /** Satellite ID: Sentinel 1 A*/
    public static long XFCFI_SAT_SENTINEL_1A=110L ;

    /** Satellite ID: Sentinel 1 B */
    public static long XFCFI_SAT_SENTINEL_1B=111L ;

    /** Satellite ID: Sentinel 2 */
    public static long XFCFI_SAT_SENTINEL_2=112L ;

    /** Satellite ID: Sentinel 3 */
    public static long XFCFI_SAT_SENTINEL_3=113L ;

    /**Satellite ID: SEOSat */
    public static long XFCFI_SAT_SEOSAT=120L ;
    /**Satellite ID: Sentinel 1 C */
    public static long XFCFI_SAT_SENTINEL_1C=125L ;
    /**Satellite ID: Sentinel 2 A */
    public static long XFCFI_SAT_SENTINEL_2A=126L ;
    /**Satellite ID: Sentinel 2 B */
    public static long XFCFI_SAT_SENTINEL_2B=127L ;
    /**Satellite ID: Sentinel 2 C */
    public static long XFCFI_SAT_SENTINEL_2C=128L ;
    /**Satellite ID: Sentinel 3 A */
    public static long XFCFI_SAT_SENTINEL_3A=129L ;
    /**Satellite ID: Sentinel 3 B */
    public static long XFCFI_SAT_SENTINEL_3B=130L ;
    /**Satellite ID: Sentinel 3 C */
    public static long XFCFI_SAT_SENTINEL_3C=131L ;

    /** Generic Satellite ID to be used by external structures. */
    public static long XFCFI_SAT_GENERIC=200L ;
    /**Generic GEO Satellite ID to be used by external structures. */
    public static long XFCFI_SAT_GENERIC_GEO=300L ;
    /**Generic GEO Satellite ID: MTG */
    public static long XFCFI_SAT_MTG=301L ;

}
