package com.oblatix.news.api;

import java.util.List;

public final class Section implements ChannelContainer {
    @lombok.NonNull private final String id;
    @lombok.NonNull private final SectionType type;
    @lombok.NonNull private final String title;
    private final List<Channel> channels;

    @lombok.Generated
    Section(@lombok.NonNull String id, @lombok.NonNull SectionType type, @lombok.NonNull String title, List<Channel> channels) {
        if (id == null) {
            throw new NullPointerException("id");
        } else if (type == null) {
            throw new NullPointerException("type");
        } else if (title == null) {
            throw new NullPointerException("title");
        } else {
            this.id = id;
            this.type = type;
            this.title = title;
            this.channels = channels;
        }
    }

    @lombok.Generated
    public static Section.SectionBuilder builder() {
        return new Section.SectionBuilder();
    }

    @lombok.NonNull
    @lombok.Generated
    public String getId() {
        return this.id;
    }

    @lombok.NonNull
    @lombok.Generated
    public SectionType getType() {
        return this.type;
    }

    @lombok.NonNull
    @lombok.Generated
    public String getTitle() {
        return this.title;
    }

    @lombok.Generated
    public List<Channel> getChannels() {
        return this.channels;
    }

    @lombok.Generated
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Section)) {
            return false;
        } else {
            Section other = (Section)o;
            Object this$id = this.getId();
            Object other$id = other.getId();
            if (this$id == null) {
                if (other$id != null) {
                    return false;
                }
            } else if (!this$id.equals(other$id)) {
                return false;
            }

            Object this$type = this.getType();
            Object other$type = other.getType();
            if (this$type == null) {
                if (other$type != null) {
                    return false;
                }
            } else if (!this$type.equals(other$type)) {
                return false;
            }

            Object this$title = this.getTitle();
            Object other$title = other.getTitle();
            if (this$title == null) {
                if (other$title != null) {
                    return false;
                }
            } else if (!this$title.equals(other$title)) {
                return false;
            }

            Object this$channels = this.getChannels();
            Object other$channels = other.getChannels();
            if (this$channels == null) {
                if (other$channels != null) {
                    return false;
                }
            } else if (!this$channels.equals(other$channels)) {
                return false;
            }

            return true;
        }
    }

    @lombok.Generated
    public int hashCode() {
        int result = 1;
        Object $id = this.getId();
        result = result * 59 + ($id == null ? 43 : $id.hashCode());
        Object $type = this.getType();
        result = result * 59 + ($type == null ? 43 : $type.hashCode());
        Object $title = this.getTitle();
        result = result * 59 + ($title == null ? 43 : $title.hashCode());
        Object $channels = this.getChannels();
        result = result * 59 + ($channels == null ? 43 : $channels.hashCode());
        return result;
    }

    @lombok.Generated
    public String toString() {
        return "Section(id=" + this.getId() + ", type=" + this.getType() + ", title=" + this.getTitle() + ", channels=" + this.getChannels() + ")";
    }

    public boolean hasChannels() {
        return this.channels != null && this.channels.size() > 0;
    }

    @lombok.Generated
    public static class SectionBuilder {
        @lombok.Generated
        private String id;
        @lombok.Generated
        private SectionType type;
        @lombok.Generated
        private String title;
        @lombok.Generated
        private List<Channel> channels;

        @lombok.Generated
        SectionBuilder() {
        }

        @lombok.Generated
        public Section.SectionBuilder id(String id) {
            this.id = id;
            return this;
        }

        @lombok.Generated
        public Section.SectionBuilder type(SectionType type) {
            this.type = type;
            return this;
        }

        @lombok.Generated
        public Section.SectionBuilder title(String title) {
            this.title = title;
            return this;
        }

        @lombok.Generated
        public Section.SectionBuilder channels(List<Channel> channels) {
            this.channels = channels;
            return this;
        }

        @lombok.Generated
        public Section build() {
            return new Section(this.id, this.type, this.title, this.channels);
        }

        @lombok.Generated
        public String toString() {
            return "Section.SectionBuilder(id=" + this.id + ", type=" + this.type + ", title=" + this.title + ", channels=" + this.channels + ")";
        }
    }
}
