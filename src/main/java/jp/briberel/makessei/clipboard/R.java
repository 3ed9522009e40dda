package jp.briberel.makessei.clipboard;

public final class R
{
    private R()
    {
    }
}
