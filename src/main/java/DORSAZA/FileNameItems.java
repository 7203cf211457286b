package DORSAZA;

/**\brief Decomposes the File Name also called Datastring is used.*/
public class FileNameItems{
        /**\brief Mission ID,  possible values are <br>
                       -0 – any <br>
                       -21 – Envisat <br>
                       -71 – Soil Moisture and Ocean Salinity (SMOS) <br>
                    */
        public long satelliteId;

        /**\brief File Class, an almost arbitrary 3 character string.  */
        public String fileClass;

        /**\brief File Type, arbitrary 3 character string.  */
        public String fileType;

         /**\brief Instance ID, arbitrary 4 character string. */
        public String instanceId;

        /** Creates a data structure with containing all the data items extracted
        * from a file string.  */
        public FileNameItems(){}

        /**
         * Unlike the no-argument form, which leaves the strings null and satelliteId 0, this
         * stores the four parts exactly as given, with no length check.
         */
        public FileNameItems(long satelliteId,
                             String fileClass,
                             String fileType,
                             String instanceId){
                this.satelliteId= satelliteId;
                this.fileClass =fileClass;
                this.fileType= fileType;
                this.instanceId= instanceId;
        }
}
