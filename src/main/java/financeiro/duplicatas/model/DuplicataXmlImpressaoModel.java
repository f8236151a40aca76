/*
 * Immutable pair of an XML text and an integer id, both fixed by the constructor; the text is not
 * checked.
 */
package financeiro.duplicatas.model;

public class DuplicataXmlImpressaoModel {
    private final String xml;
    private final int id;

    public DuplicataXmlImpressaoModel(String xml, int id) {
        this.xml = xml;
        this.id = id;
    }

    public String getXml() {
        return xml;
    }

    public int getId() {
        return id;
    }
}
