package financeiro.sped.blocos;
public class BlocoC001a165 {}
