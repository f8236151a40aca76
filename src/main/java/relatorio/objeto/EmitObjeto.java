package relatorio.objeto;

public class EmitObjeto {
}
