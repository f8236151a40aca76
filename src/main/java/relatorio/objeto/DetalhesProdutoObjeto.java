package relatorio.objeto;

public class DetalhesProdutoObjeto {
}
