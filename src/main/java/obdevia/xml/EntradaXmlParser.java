package obdevia.xml;

public class EntradaXmlParser {
}
