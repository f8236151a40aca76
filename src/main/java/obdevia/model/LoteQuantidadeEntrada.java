package obdevia.model;

public class LoteQuantidadeEntrada {
}
