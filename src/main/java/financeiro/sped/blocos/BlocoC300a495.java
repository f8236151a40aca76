package financeiro.sped.blocos;
public class BlocoC300a495 {}
