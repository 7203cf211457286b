package DORSAZA;

/**\brief   This defines the fixed header items which are usually at the beginning of the file
              The class is used as input/result for several functions*/
public class FixedHeader{

        /** File name, this should be a plain name. A qualification with a path can be done using
        * "/" or "\" as a separator, which will then be recognized correctly on UNIX or
        * Windows platforms.*/
        public String fileName;

        /** Full file schema name(in one string). The schema info is optional:
           - When setting, if the string is empty or NULL, the schema info will not be stored.
           - When getting, if there is no schema info in the file the string is NULL.*/
        public String schema;

        /**\brief File description (oneliner, title), Optional (only if Mission ID is present)*/
        public String fileDescription;

        /**\brief File description (free text), optional (only if Mission ID is present)*/
        public String notes;

        /**\brief Satellite (SMOS,METOP,EnviSAT, etc), optional*/
        public String mission;

        /**\brief File Class, optional */
        public String fileClass;

        /**\brief File Type. Same as the File Type used in the DataString, optional  */
        public String fileType;

         /**\brief  Version number, If 0 then it is not written optional*/
        public long version;

         /**\brief Validity Start in "dd/mm/yyyy_hh:mm:ss" format, optional  */
        public String valStartDate;

        /**\brief Validity Stop in "dd/mm/yyyy_hh:mm:ss" format, optional */
        public String valStopDate;

        /**\brief System/Tool that generated this file, optional   */
        public String system;

        /** \brief Processing software script or procedure, optional */
        public String creator;

        /**\brief Version of the generator, optional */
        public String creatorVersion;


        /**\brief Date this file was created  in "dd/mm/yyyy_hh:mm:ss"
        This value must be always available.*/
        public String creationDate;


        /*\brief Format of the file after the End of Header tag.
        - Used while writing in order to write the right type of Header
        */
        public long fileExtensionType;

        /**
         * Defaults are empty strings rather than null, so a header built here never hands null
         * text fields to the native header functions.
         */
        public FixedHeader(){
                this.fileName = "";
                // Defaults to the no-schema marker rather than an empty string, so a fresh header
                // says explicitly that no schema is used.
                this.schema = EnumFileHandling.CFINO_SCHEMA_STRING;
                this.fileDescription= "";
                this.notes = "";
                this.mission = "";
                this.fileClass = "";
                this.fileType = "";
                // A version of 0 means the version item is not written.
                this.version = 0;
                this.valStartDate= "";
                this.valStopDate="";
                this.system = "";
                this.creator = "";
                this.creatorVersion =  "";
                // Left empty here; the caller must fill it, since the field comment requires a
                // creation date.
                this.creationDate =  "";
                // -1 matches none of the EnumFileHandling header formats (0 to 4), so the format
                // stays undecided until the caller sets it.
                this.fileExtensionType = -1;
        }

        /**
         * valStartDate and valStopDate come before version here, unlike the field order. All
         * arguments are stored unchecked; by the schema field comment, a null or empty schema
         * means no schema info is stored.
         */
        public FixedHeader(String fileName,
                                 String schema,
                                 String fileDescription,
                                 String notes ,
                                 String mission,
                                 String fileClass,
                                 String fileType,
                                 String valStartDate,
                                 String valStopDate,
                                 long version ,
                                 String system,
                                 String creator,
                                 String creatorVersion,
                                 String creationDate,
                                 long fileExtensionType){
                this.fileName = fileName;
                this.schema = schema;
                this.fileDescription= fileDescription;
                this.notes = notes;
                this.mission = mission;
                this.fileClass = fileClass;
                this.fileType = fileType;
                this.version = version;
                this.valStartDate= valStartDate;
                this.valStopDate= valStopDate;
                this.system = system;
                this.creator = creator;
                this.creatorVersion =  creatorVersion;
                this.creationDate =  creationDate;
                this.fileExtensionType = fileExtensionType;
        }
}
