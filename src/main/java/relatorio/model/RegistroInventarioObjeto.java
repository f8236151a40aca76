package relatorio.model;

public class RegistroInventarioObjeto {
}
