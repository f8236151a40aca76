package obdevia.xml;

public class EntradaXML {
}
