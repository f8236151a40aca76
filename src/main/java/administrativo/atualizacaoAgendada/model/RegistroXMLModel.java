/*
 * Immutable record that pairs an integer id with a file name and its XML text; every field is
 * final, set once in the constructor and only read through the getters.
 */
package administrativo.atualizacaoAgendada.model;

public class RegistroXMLModel {
        private final int id;
        private final String filename;
        private final String xml;

        public RegistroXMLModel(int id, String filename, String xml) {
            this.id = id;
            this.filename = filename;
            this.xml = xml;
        }

        public int getId() { return id; }
        public String getFilename() { return filename; }
        public String getXml() { return xml; }

}
