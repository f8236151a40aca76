package financeiro.sped.blocos;
public class BlocoC170a197 {}
