package financeiro.sped.blocos;
public class BlocoC500a990 {}
