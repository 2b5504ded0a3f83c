public final class Hint {
    private final String text;
    private final int type;

    public Hint(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public void dismiss() {
    }
}
