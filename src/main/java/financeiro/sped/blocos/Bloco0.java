package financeiro.sped.blocos;
public class Bloco0 {}
