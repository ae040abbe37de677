package games.my.mrgs.utils;

import java.util.Objects;

public class MRGSPair<F, S> {
    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MRGSPair)) {
            return false;
        }
        MRGSPair<?, ?> other = (MRGSPair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "MRGSPair{" + first + ", " + second + "}";
    }
}
