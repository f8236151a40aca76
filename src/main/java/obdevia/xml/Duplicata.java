package obdevia.xml;

public class Duplicata {
}
