package unnamed;

public class j9 {
}
